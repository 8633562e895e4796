package com.ralretra.florence.widgets;

import static com.ralretra.florence.widgets.WidgetHost.FLORENCE;
import static com.ralretra.florence.widgets.WidgetHost.NEW_YORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.os.Looper;
import android.view.View;

import com.ralretra.florence.R;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_4x2;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_4x3;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_4x4;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_5x1;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_5x2;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_5x3;
import com.ralretra.florence.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;

/** Each of the ten widgets as the launcher adds it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WidgetProvidersTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> providers() {
        // Each row gives the provider, the layout it is added with, and whether it is one of the
        // transparent widgets.
        return Arrays.asList(new Object[][]{
                {WidgetProvider_4x3.class, R.layout.view_widget_4x3, false},
                {WidgetProvider_5x1.class, R.layout.view_widget_5x1, false},
                {WidgetProvider_5x3.class, R.layout.view_widget_5x3, false},
                {WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2, true},
                {WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3, true},
                {WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4, true},
                {WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1, true},
                {WidgetTransparentProvider_5x2.class, R.layout.view_widget_transparent_5x2, true},
                {WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3, true},
                {WidgetTransparentProvider_5x4.class, R.layout.view_widget_transparent_5x4, true}});
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Class<? extends AppWidgetProvider> provider;
    private final int layout;
    private final boolean transparent;
    /**
     * View ids of the address and temperature texts, chosen per family in the constructor.
     */
    private final int name;
    private final int temperature;
    private WidgetHost host;

    public WidgetProvidersTest(Class<? extends AppWidgetProvider> provider, int layout, boolean transparent) {
        this.provider = provider;
        this.layout = layout;
        this.transparent = transparent;
        name = transparent ? R.id.tv_address_name : R.id.tv_widget_address_name;
        temperature = transparent ? R.id.tv_temp : R.id.tv_widget_temperature;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh host per test also unregisters the other nine providers, so only this one reacts
        // to updates.
        host = new WidgetHost(folder.getRoot(), provider);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void fetchesTheFirstPlaceShowsItInTheChosenUnitAndRefreshes() throws Exception {
        // Two places are saved, and the first, New York, is the one the widget is expected to
        // show.
        host.savePlaces(NEW_YORK, FLORENCE);
        int id = host.widgets.createWidget(provider, layout);

        // nothing cached: the widget asks for the weather and spins meanwhile
        assertEquals(View.VISIBLE, host.view(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals(View.GONE, host.view(id).findViewById(R.id.iv_refresh_widget).getVisibility());
        // 36.8 °F: 37 °F, 2.8 °C
        assertTrue(host.waitFor(id, temperature, "3"));
        assertEquals(NEW_YORK, host.text(id, name));
        // Once the weather is in, the spinner and the refresh button swap back.
        assertEquals(View.GONE, host.view(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals(View.VISIBLE, host.view(id).findViewById(R.id.iv_refresh_widget).getVisibility());

        // Fahrenheit, as the settings screen saves it and updates the widgets
        PreferenceHelper.saveStringKey(WeatherFormatter.KEY_TEMPERATURE, "true", host.app);
        // No fetch is involved: the widgets are expected to redraw from the weather already
        // stored, so a single idle of the main looper is enough.
        WeatherFormatter.onWeatherDataUpdated(host.app);
        shadowOf(Looper.getMainLooper()).idle();
        // 36.8 rounds to 37 in Fahrenheit.
        assertEquals("37", host.text(id, temperature));

        // refresh asks again: the server's newer forecast shows
        host.setTemperature(NEW_YORK, 50.0);
        // The tap has to fetch again rather than redraw from the stored 36.8 °F forecast.
        host.tap(id, R.id.iv_refresh_widget);
        // Fahrenheit is still chosen, so 50 °F shows as 50.
        assertTrue(host.waitFor(id, temperature, "50"));
    }

    @Test
    public void withoutAPlaceShowsTheEmptyView() {
        // No places were saved, so the widget has none to show.
        int id = host.widgets.createWidget(provider, layout);

        if (transparent) {
            // The transparent widgets keep their layout and put this message in the address text.
            assertEquals("Location not found", host.text(id, R.id.tv_address_name));
        } else {
            // the empty layouts have no buttons
            assertNull(host.view(id).findViewById(R.id.iv_refresh_widget));
        }
    }
}
