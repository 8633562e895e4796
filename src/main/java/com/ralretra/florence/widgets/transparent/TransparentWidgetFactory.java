/*
 * Supplies the rows of a widget's collection view: five forecast days, each with a weekday label,
 * an icon and max/min temperatures. The constructor fixes the widget id and reads the stored
 * address id and temperature unit. Both onCreate and onDataSetChanged rebuild the cached item list
 * through loadItems, which picks the widget's address, reads its stored weather and cuts a
 * five-day window out of the daily data. getViewAt then renders rows from that list, so loadItems
 * has to run before rows are requested. A pending entry for this widget in
 * WidgetStore.weatherRequestKeys moves the window one page forward on the next data change.
 */
package com.ralretra.florence.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.utility.DebugLog;
import com.ralretra.florence.R;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.DataDay;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.widgets.WidgetAddressNavigator;
import com.ralretra.florence.widgets.WidgetStore;
import com.ralretra.florence.widgets.hourly.HourlyItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TransparentWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Taken from the intent once; if the extra is missing it stays INVALID_APPWIDGET_ID and every
     * store lookup uses that value.
     */
    private volatile int widgetId;
    private WidgetAddressNavigator locationLoader;

    /**
     * Rows read by getViewAt; loadItems refills this same list in place, and a null entry renders
     * as a row of dashes.
     */
    private volatile List<HourlyItem> hourlyItems = new ArrayList<>();

    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Device zone until loadItems reads the zone from the weather data; it decides the weekday
     * shown on each row.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    /**
     * Either "C" or "F"; anything other than "C" shows temperatures without conversion.
     */
    private volatile String tempUnit = "C";

    /**
     * Which block of five days is shown; only onDataSetChanged advances it, and loadItems sends it
     * back to 0 when it runs past the data or no weather is available.
     */
    private int pageIndex = 0;
    /**
     * Last row built by getViewAt, also handed out as the loading placeholder; null until the
     * first row is built.
     */
    private RemoteViews loadingView;

    public TransparentWidgetFactory(Context c, Intent intent) {
        context = c;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Only placed into the rows' fill-in intents; loadItems selects the address by its stored
        // position instead.
        addressId = WidgetStore.getWidgetAddressId(context, widgetId);
        tempUnit = WeatherFormatter.isFahrenheit(c)
                ? "F" : "C";
        locationLoader = new WidgetAddressNavigator();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + widgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // Re-read on every refresh so a unit change in settings shows without recreating the
        // factory.
        tempUnit = WeatherFormatter.isFahrenheit(context)
                ? "F" : "C";

        // The key is the widget id as a string; removing it here makes each request advance the
        // page only once.
        if (WidgetStore.weatherRequestKeys.contains(String.valueOf(widgetId))) {
            WidgetStore.weatherRequestKeys.remove(String.valueOf(widgetId));
            pageIndex += 1;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Fixed at five rows whatever loadItems produced; positions past the list get the bare
        // layout.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh view per row, so no text set for one row carries over to another.
        loadingView = new RemoteViews(context.getPackageName(),
                R.layout.widget_transparent_daily_item);

        if (position <= hourlyItems.size() - 1) {
            HourlyItem hourlyItem = hourlyItems.get(position);
            if (hourlyItem != null) {
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly,
                        WeatherFormatter.formatDayLabel(hourlyItem.time, timeZoneId, "EEE"));
                loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly,
                        WeatherFormatter.getIconResource(hourlyItem.icon));
                // Stored temperatures are converted with fahrenheitToCelsius only for "C"; for "F"
                // the stored value is just rounded.
                if (tempUnit.equals("C")) {
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourlyItem.tempMax))));
                    loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(hourlyItem.tempMin))));
                } else {
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(hourlyItem.tempMax)));
                    loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
                            String.valueOf(Math.round(hourlyItem.tempMin)));
                }
            } else {
                // A null item shows dashes and clears the icon instead of leaving layout defaults.
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                loadingView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // Every row, even an empty one, carries the address name and id, which merge with the
        // collection's PendingIntent template when the row is tapped.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return loadingView;
    }

    private HourlyItem toHourlyItem(DataDay dataDay) {
        HourlyItem hourlyItem = new HourlyItem();
        hourlyItem.icon = dataDay.getIcon();
        // Scaled by 1000 into the millisecond time given to formatDayLabel: a getTime of
        // 1,700,000,000 becomes 1,700,000,000,000.
        hourlyItem.time = dataDay.getTime() * 1000L;
        hourlyItem.tempMin = dataDay.getTemperatureMin();
        hourlyItem.tempMax = dataDay.getTemperatureMax();
        return hourlyItem;
    }

    private void loadItems() {
        // The address comes from this widget's stored position; a null address leaves weatherData
        // null and leads to the dashed rows below.
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = locationLoader.selectAddress(context, addressPosition, widgetId);
        WeatherEntity weatherData = address == null ? null : ApplicationModules.getInstants()
                .getWeatherData(context, address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng());

        // Old rows are dropped first; the new ones are collected in a separate list and appended
        // in one step at the end.
        hourlyItems.clear();
        List<HourlyItem> displayHourlyItems = new ArrayList<>();
        if (weatherData != null && address != null) {
            timeZoneId = weatherData.getTimezone();
            addressName = address.getFormatted_address();

            // Sends the page back to 0 once it would start at or past the end of the data. With 8
            // days, page 1 starts at 5 and is kept; page 2 starts at 10 and wraps to 0.
            if ((pageIndex - 1) * 5 >= weatherData.getDaily().getData().size() ||
                    (pageIndex) * 5 >= weatherData.getDaily().getData().size()) {
                pageIndex = 0;
            }

            int startHour = pageIndex * 5;
            int endHour = (pageIndex + 1) * 5;

            // The window slides back so it ends at the last index. With 8 days on page 1, endHour
            // 10 gives overflow 3, so the window covers indices 2 to 10.
            if (endHour >= weatherData.getDaily().getData().size()) {
                int overflow = endHour - (weatherData.getDaily().getData().size() - 1);
                startHour = startHour - overflow;
            }

            // Bounds are inclusive and the last daily entry is never used, so up to six items are
            // added and getCount shows the first five. With 8 days on page 0, indices 0 to 5 are
            // added.
            for (int j = startHour; j <= endHour; j++) {
                if (j >= 0 && j < weatherData.getDaily().getData().size() - 1) {
                    displayHourlyItems.add(toHourlyItem(weatherData.getDaily().getData().get(j)));
                }
            }
        } else {
            // Without an address or weather the page resets and six null items render as dashed
            // rows.
            pageIndex = 0;
            for (int i = 0; i <= 5; i++)
                displayHourlyItems.add(null);
        }

        hourlyItems.addAll(displayHourlyItems);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, which stay valid because the row count never changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        return loadingView;
    }
}
