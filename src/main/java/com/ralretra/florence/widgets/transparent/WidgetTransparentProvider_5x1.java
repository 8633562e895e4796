/*
 * Renders the single-row transparent weather widget for one widget id along the same path as the
 * 4x4 provider, but with fewer fields. It selects the address, loads cached weather for its
 * coordinates, then fills in date, local time, summary and current, max and min temperatures, or
 * "--" placeholders while no cache exists. Shared state such as widgetHelper, temperatureUnit and
 * timeFormat comes from BaseWidgetProvider. Without an address the not-found views replace the
 * built layout. Only a refresh click intent and a settings click intent are attached, and no lists
 * are bound.
 */
package com.ralretra.florence.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.ralretra.florence.R;
import com.ralretra.florence.activities.SettingActivity;
import com.ralretra.florence.utils.TimeFormatter;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.widgets.WidgetAddressNavigator;
import com.ralretra.florence.widgets.WidgetStore;
import com.ralretra.florence.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created on first use and reused by later updates.
        if (widgetHelper == null)
            widgetHelper = new WidgetAddressNavigator();

        boolean isRequestFail = false;
        int currentPos = WidgetStore.getWidgetAddressPosition(context, widgetId);
        // selectAddress may return null for the stored position, which the branch below handles.
        Address address = widgetHelper.selectAddress(context, currentPos, widgetId);
        // Layout precedence is Note8, then S8, then highlight, with the plain 5x1 layout as the
        // fallback.
        int layout = R.layout.view_widget_transparent_5x1;
        if (isNote8Layout(context))
            layout = R.layout.view_widget_transparent_5x1_note8;
        else if (isS8Layout(context))
            layout = R.layout.view_widget_transparent_5x1_s8;
        else if (isHighlightLayout(context))
            layout = R.layout.view_widget_transparent_5x1_hl;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // A missing address discards the chosen layout for the 4x2 not-found views, and none of
        // the refresh or settings wiring below runs.
        if (address == null) {
            views = buildLocationNotFoundViews(context, widgetId);
        } else {
            // Set only when the no-data branch starts a request; it then forces the spinner
            // visible further down.
            boolean isRequestData = false;
            // key uses the same coordinates as the weather lookup so the pending-request check
            // matches the address being loaded.
            String key = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WeatherEntity weather = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            int gmtOffset = 0;
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) { //There is saved historical data
                try {
                    // Hours become milliseconds, e.g. "-3" gives -10,800,000; a parse failure
                    // leaves gmtOffset at 0 and is only logged.
                    gmtOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000f);
                    // The current location uses the device zone and other addresses use the cached
                    // zone name; either ternary result equals offsetInMillis, so the zone value
                    // wins whenever this block completes.
                    if (address.isCurrentAddress) {
                        final int offset = TimeZone.getDefault().getRawOffset();
                        final long offsetInMillis;
                        // DST savings are added only when now is in daylight time, e.g. raw 0 plus
                        // 3,600,000 savings gives 3,600,000 ms.
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            offsetInMillis = offset + TimeZone.getDefault().getDSTSavings();
                        else {
                            offsetInMillis = offset;
                        }
                        gmtOffset = offsetInMillis == gmtOffset ? gmtOffset : (int) offsetInMillis;
                    } else {
                        // An unrecognised zone id falls back to GMT in TimeZone.getTimeZone,
                        // giving an offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        final int offset = timeZone.getRawOffset();
                        final long offsetInMillis;
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            offsetInMillis = offset + timeZone.getDSTSavings();
                        else {
                            offsetInMillis = offset;
                        }
                        gmtOffset = offsetInMillis == gmtOffset ? gmtOffset : (int) offsetInMillis;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_summary, WeatherFormatter.getIconResource(weather.getCurrently().getIcon()));
                // Values are rounded to whole Fahrenheit first, so Celsius is computed from the
                // rounded figure; max and min come from the first daily entry, which must exist.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }

                //Time
                if (timeFormat.equals("12h")) {
                    // The clock is shifted by the location's gmtOffset; 12h shows the AM/PM marker
                    // separately, and 24h clears it.
                    views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(gmtOffset, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(gmtOffset, "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(gmtOffset, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // Refresh data older than 30 minutes
                if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                }
            } else {
                // A request is skipped while this key is already pending or offline, so repeated
                // updates do not stack requests for one address.
                if (!WidgetStore.pendingAddressIds.contains(key)) {//not loading
                    if (UtilsLib.isNetworkConnect(context)) { // net connected
                        isRequestData = true;
                        requestRefresh(context, address);
                    }
                }

                //No data available
                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
                // Marks that this update started a request so the spinner shows at once.
                if (isRequestData)
                    isRequestFail = true;
            }
            //Create refresh pending intent
            PendingIntent refreshPendingIntent = createActionIntent(context, widgetId, "com.ralretra.florenceWIDGET_REFRESH");
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            // The plain and animated refresh icons are toggled so only one shows, based on the
            // widget's refreshing state.
            if (WidgetStore.isRefreshing(widgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Overrides the toggle above when this update itself started a request.
            if (isRequestFail) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Open settings on widget click
            Intent transparentIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's PendingIntent separate under
            // request code 0, and FLAG_UPDATE_CURRENT refreshes its address extra.
            transparentIntent.setAction(widgetId + "");
            transparentIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK with CLEAR_TASK opens settings in a fresh task and removes activities
            // already in it.
            transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingTransparentIntent = PendingIntent.getActivity(context, 0, transparentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.rl_widget, pendingTransparentIntent);
        }
        // Sends the views from either branch to this widget id.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Builds the no-address placeholder with the 4x2 layout, the device's local time and "--" for
     * each weather field, and attaches only the settings click.
     */
    public RemoteViews buildLocationNotFoundViews(Context context, int mCurrentAppWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        //No data available
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // With no weather there is no zone offset, so the time comes straight from the device
        // clock.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        // Open settings on widget click
        Intent transparentIntent = new Intent(context, SettingActivity.class);
        transparentIntent.setAction(mCurrentAppWidgetId + "");
        // The settings screen gets the widget id under "appWidgetId" instead of an address name,
        // and CLEAR_TASK is not set here.
        transparentIntent.putExtra("appWidgetId", mCurrentAppWidgetId);
        transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingTransparentIntent = PendingIntent.getActivity(context, 0, transparentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingTransparentIntent);
        return views;
    }
}
