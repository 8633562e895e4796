/*
 * Renders the 4-row transparent weather widget for one widget id. It picks the address saved for
 * that widget, loads cached weather for the address's coordinates, and fills a RemoteViews layout
 * with date, local time, temperatures, summary, humidity, UV, moon phase, rain and wind. While no
 * cached weather exists it shows "--" placeholders instead. Fields and helpers such as
 * widgetHelper, temperatureUnit, timeFormat, requestRefresh and createActionIntent come from
 * BaseWidgetProvider and are read on each update. When no address is selected,
 * buildLocationNotFoundViews replaces the built views, and both paths end in a single
 * updateAppWidget call.
 */
package com.ralretra.florence.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.ralretra.florence.R;
import com.ralretra.florence.activities.SettingActivity;
import com.ralretra.florence.utils.TimeFormatter;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.WindSpeed;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.widgets.WidgetAddressNavigator;
import com.ralretra.florence.widgets.WidgetStore;
import com.ralretra.florence.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created lazily, so the first update that finds the field null gets one
        // and later updates reuse it.
        if (widgetHelper == null)
            widgetHelper = new WidgetAddressNavigator();

        boolean isRequestFail = false;
        // The stored position tells the navigator which address this widget shows; selectAddress
        // may return null, which the branch below handles.
        int currentPos = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = widgetHelper.selectAddress(context, currentPos, widgetId);
        // Layout precedence: the Note8 variant wins over S8, S8 wins over highlight, and the plain
        // 4x4 layout is used only when none of the checks holds.
        int layout = R.layout.view_widget_transparent_4x4;
        if (isNote8Layout(context))
            layout = R.layout.view_widget_transparent_4x4_note8;
        else if (isS8Layout(context))
            layout = R.layout.view_widget_transparent_4x4_s8;
        else if (isHighlightLayout(context))
            layout = R.layout.view_widget_transparent_4x4_hl;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // Without an address the views built above are discarded for the 4x2 not-found layout, so
        // none of the click, list or refresh wiring further down is applied.
        if (address == null) {
            views = buildLocationNotFoundViews(context, widgetId);
        } else {
            // key is built from the same lat/lng as the weather lookup, and the no-data branch
            // checks it against WidgetStore.pendingAddressIds to avoid a second request for the
            // same place.
            String key = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WeatherEntity weather = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            int gmtOffset = 0;
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) { //There is saved historical data
                try {
                    // The cached offset is in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000
                    // ms; if parsing throws, gmtOffset stays 0 and the catch only logs.
                    gmtOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000f);
                    // The device's own location takes its clock from the device time zone, other
                    // addresses from the zone named in the cached weather; either ternary result
                    // equals offsetInMillis, so the zone value replaces the parsed one whenever
                    // this block completes.
                    if (address.isCurrentAddress) {
                        final int offset = TimeZone.getDefault().getRawOffset();
                        final long offsetInMillis;
                        // DST savings are added only when the current moment falls in daylight
                        // time; a raw offset of 3,600,000 with 3,600,000 savings gives 7,200,000
                        // ms in summer.
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetInMillis = offset + TimeZone.getDefault().getDSTSavings();
                        } else {
                            offsetInMillis = offset;
                        }
                        gmtOffset = offsetInMillis == gmtOffset ? gmtOffset : (int) offsetInMillis;
                    } else {
                        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise,
                        // which gives a raw offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        final int offset = timeZone.getRawOffset();
                        final long offsetInMillis;
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetInMillis = offset + timeZone.getDSTSavings();
                        } else {
                            offsetInMillis = offset;
                        }
                        gmtOffset = offsetInMillis == gmtOffset ? gmtOffset : (int) offsetInMillis;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(), context));
                // Humidity arrives as a fraction: 0.63 becomes Math.round(63.0) = 63 and is shown
                // as "63%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weather.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, WeatherFormatter.getIconResource(weather.getCurrently().getIcon()));
                // Moon phase and daily max/min read the first daily entry, so the cache must hold
                // at least one; these calls are outside the try, and an empty list would end the
                // update before updateAppWidget.
                views.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // Temperatures are rounded to whole Fahrenheit before conversion, so the Celsius
                // figure comes from the rounded value; the else branch shows the rounded
                // Fahrenheit value.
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
                    // The clock uses the location's gmtOffset rather than the device time; the 12h
                    // format puts the AM/PM marker in tv_time_type, and 24h clears that view.
                    views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(gmtOffset, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(gmtOffset, "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(gmtOffset, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // Rain probability
                StringBuilder wind = new StringBuilder("(");
                // The rain line is built as "(type) NN%", so a probability of "0.5" reads
                // "(<type>) 50%".
                wind.append(WeatherFormatter.getPrecipTypeText(context, weather.getCurrently().getPrecipType()));
                wind.append(")");
                try {
                    // A null probability is treated as "0" and an unparsable one is caught and
                    // shown as 0, so the text always ends in a number before the percent sign.
                    wind.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException nfe) {
                    wind.append(" 0");
                }
                wind.append("%");
                views.setTextViewText(R.id.tv_rain_probability, wind.toString());

                // Update wind speed
                StringBuilder strWindSpeed = new StringBuilder();
                // The wind unit preference defaults to km/h; the cached speed is converted for
                // km/h and m/s, and any other stored unit shows the raw value with the mile label.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    strWindSpeed.append(String.valueOf(Math.round(WeatherFormatter.mphToKmh(weather.getCurrently().getWindSpeed()))));
                    strWindSpeed.append(" ").append(context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    strWindSpeed.append(String.valueOf(Math.round(WeatherFormatter.mphToMs(weather.getCurrently().getWindSpeed()))));
                    strWindSpeed.append(" ").append(context.getString(R.string.distance_ms));
                } else {
                    strWindSpeed.append(String.valueOf(Math.round(weather.getCurrently().getWindSpeed())));
                    strWindSpeed.append(" ").append(context.getString(R.string.distance_mi));
                }
                views.setTextViewText(R.id.tv_wind, strWindSpeed.toString());

                // Refresh data older than 30 minutes
                if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                }
                // List adapters and the data-changed notification are set only when cached weather
                // exists, so the no-data branch leaves the hourly and daily lists unbound.
                setRemoteAdapters(context, views, widgetId);
                WeatherFormatter.notifyWidgetDataChanged(context, widgetId);
            } else {
                boolean isRequestData = false;
                // No request is made while this key is already pending or without a connection;
                // isRequestData records whether this call started one.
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
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
                // When this update itself started a request, the spinner is forced visible below
                // even if WidgetStore does not yet report the widget as refreshing.
                if (isRequestData) {
                    isRequestFail = true;
                }
            }

            //Create refresh and list pending intents
            PendingIntent refreshPendingIntent = createActionIntent(context, widgetId, "com.ralretra.florenceWIDGET_REFRESH");
            // The hourly and daily lists get templates that their items fill in on click, while
            // the refresh icon gets a direct click intent.
            PendingIntent hourlyNextPendingIntent = createActionIntent(context, widgetId, "com.ralretra.florence.WIDGET_HOURLY_NEXT");
            PendingIntent dailyNextPendingIntent = createActionIntent(context, widgetId, "com.ralretra.florence.WIDGET_DAILY_NEXT");
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextPendingIntent);
            views.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextPendingIntent);

            // Only one of the refresh icon and its animated twin is visible at a time, chosen by
            // the widget's refreshing state.
            if (WidgetStore.isRefreshing(widgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            if (isRequestFail) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Open settings on widget click
            Intent transparentIntent = new Intent(context, SettingActivity.class);
            // The widget id becomes the intent action so each widget gets its own PendingIntent
            // under the shared request code 0, and FLAG_UPDATE_CURRENT lets a later update replace
            // the address extra.
            transparentIntent.setAction(widgetId + "");
            transparentIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task and
            // drops the activities already in it.
            transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingTransparentIntent = PendingIntent.getActivity(context, 0, transparentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.rl_widget, pendingTransparentIntent);
        }
        // Pushes the views built for either the address case or the not-found case to this widget
        // id.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Builds placeholder views for a widget with no address: the device's local time, the current
     * date and "--" for each weather field. It uses the 4x2 layout even for this 4x4 widget and
     * adds no refresh or list intents.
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
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // No weather means no zone offset, so the clock here comes from the device time through
        // UtilsLib instead of TimeFormatter.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        // Open settings on widget click
        Intent transparentIntent = new Intent(context, SettingActivity.class);
        // Unlike the address path, settings receives the widget id under "appWidgetId" rather than
        // an address name, and CLEAR_TASK is not set; the id as action still keeps the
        // PendingIntent distinct for each widget.
        transparentIntent.setAction(mCurrentAppWidgetId + "");
        transparentIntent.putExtra("appWidgetId", mCurrentAppWidgetId);
        transparentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingTransparentIntent = PendingIntent.getActivity(context, 0, transparentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingTransparentIntent);
        return views;
    }
}
