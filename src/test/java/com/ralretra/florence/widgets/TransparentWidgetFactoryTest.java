/*
 * Checks the transparent 4x3 widget's daily list, whose rows come from a RemoteViewsFactory that
 * the list service hands out. The first test adds a widget through WidgetHost and waits for the
 * fetched weather. It then takes the factory the launcher would bind and pages it by sending the
 * list's row-tap template. The second test saves a five-day forecast straight into the app's store
 * and reads the factory with no server running. Each row is inflated into a real view so its text
 * can be read.
 */
package com.ralretra.florence.widgets;

import static com.ralretra.florence.widgets.WidgetHost.NEW_YORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.ralretra.florence.R;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.utils.JsonParser;
import com.ralretra.florence.widgets.transparent.TransparentWidgetFactory;
import com.ralretra.florence.widgets.transparent.TransparentWidgetService;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_4x3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransparentWidgetFactoryTest {

    /**
     * Each test gets an empty folder, which WidgetHost fills with the server's forecast files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRowTapTurnsTheListToTheNextPageOfDays() throws Exception {
        WidgetHost host = new WidgetHost(folder.getRoot(), WidgetTransparentProvider_4x3.class);
        host.savePlaces(NEW_YORK);
        int id = host.widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        // The default unit is Celsius, so 36.8 °F rounds to 3; this text only appears once the
        // fetch has finished.
        assertTrue(host.waitFor(id, R.id.tv_temp, "3"));
        // the launcher lays the widget out anew: its lists take their rows from the list service
        host.widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // The cast to RemoteViewsAdapter below only holds after the rebuild, when the list is
        // bound to the list service.
        ListView days = (ListView) host.view(id).findViewById(R.id.widget_daily_list);
        Intent adapter = ((RemoteViewsAdapter) days.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsFactory factory = Robolectric.buildService(TransparentWidgetService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        // onCreate has to run before getViewAt, just as the launcher calls it first.
        factory.onCreate();
        // 7 days: a page of 5 rows from today, then one that ends on the day before the last
        assertEquals("Mon", row(host, factory, R.id.tv_day_item_widget_hourly));
        // 41.2 °F
        assertEquals("5", row(host, factory, R.id.tv_temp_max_item_widget_hourly));

        // a row tap sends the list's template, then the launcher reloads the list
        PendingIntent rowTap = (PendingIntent) days.getTag();
        rowTap.send();
        // Idling the main looper delivers the sent broadcast, so the page change is stored before
        // the list reloads.
        shadowOf(Looper.getMainLooper()).idle();
        // With 7 days and 5 rows, the second page holds days 1 to 5, so its first row is Tuesday.
        factory.onDataSetChanged();
        assertEquals("Tue", row(host, factory, R.id.tv_day_item_widget_hourly));
        // a reload without a tap keeps the page
        factory.onDataSetChanged();
        assertEquals("Tue", row(host, factory, R.id.tv_day_item_widget_hourly));
        rowTap.send();
        shadowOf(Looper.getMainLooper()).idle();
        factory.onDataSetChanged();
        // A second tap goes back to the first page instead of moving further on.
        assertEquals("Mon", row(host, factory, R.id.tv_day_item_widget_hourly));
        host.stop();
    }

    @Test
    public void aForecastOfFiveDaysListsThemFromTheFirst() throws Exception {
        WidgetHost host = new WidgetHost(folder.getRoot(), WidgetTransparentProvider_4x3.class);
        host.savePlaces(NEW_YORK);
        // The server is stopped straight away: the forecast below is written to the store, so the
        // factory has to work from that alone.
        host.stop();
        StringBuilder days = new StringBuilder();
        // 86400 seconds is one day, so the five entries are consecutive days.
        for (int day = 0; day < 5; day++) {
            // noon UTC on Monday 14 December 2026 and the four days after it
            days.append(day == 0 ? "" : ",").append("{\"time\":").append(1797249600L + day * 86400L)
                    .append(",\"icon\":\"rain\",\"temperatureMin\":32,\"temperatureMax\":50}");
        }
        // Saved under New York's coordinates, the only saved place, with the UTC zone so the day
        // names match the timestamps.
        ApplicationModules.getInstants().saveWeatherData(host.app, 40.7128, -74.006, JsonParser.fromJson(
                "{\"timezone\":\"UTC\",\"daily\":{\"data\":[" + days + "]}}", WeatherEntity.class));
        // Built directly with widget id 1, so no widget is added and no service is built; only the
        // stored places and weather feed it.
        RemoteViewsFactory factory = new TransparentWidgetFactory(host.app,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        factory.onCreate();
        // Five days fill exactly one page, so the list starts at the first day.
        assertEquals("Mon", row(host, factory, R.id.tv_day_item_widget_hourly));
        // 50 °F is exactly 10 °C.
        assertEquals("10", row(host, factory, R.id.tv_temp_max_item_widget_hourly));
    }

    /** A text of the first row, as the list shows it. */
    private static String row(WidgetHost host, RemoteViewsFactory factory, int textId) {
        // apply inflates the RemoteViews into a real view; the FrameLayout only serves as its
        // parent for layout params.
        View row = factory.getViewAt(0).apply(host.app, new FrameLayout(host.app));
        return ((TextView) row.findViewById(textId)).getText().toString();
    }
}
