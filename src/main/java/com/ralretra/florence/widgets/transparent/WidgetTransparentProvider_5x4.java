/*
 * Builds the large transparent weather widget: it picks the widget's address, chooses a layout
 * variant through the base provider's device checks, fills current conditions, clock and details
 * from stored weather, then wires the buttons and list templates before pushing the views with
 * updateAppWidget. With no address the whole view comes from buildFallbackViews; with no stored
 * weather it shows dashes and asks for data. Stored data older than thirty minutes triggers a
 * refresh request while the network is up. The hourly and daily lists are attached through
 * setRemoteAdapters only when weather exists, and their rows take click actions from the templates
 * set here.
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
    @Override
    public int getRowCount() {
        // Returned to the base provider as this widget's row count.
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Created on first use and kept for later updates of any widget this provider handles.
        if (widgetHelper == null) {
            widgetHelper = new WidgetAddressNavigator();
        }

        int addressPosition = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = widgetHelper.selectAddress(context, addressPosition, widgetId);

        // Default layout; the device checks run in order, so the first match decides the variant.
        int layout_id = R.layout.view_widget_transparent_5x4;

        if (isNote8Layout(context)) layout_id = R.layout.view_widget_transparent_5x4_note8;
        else if (isS8Layout(context)) layout_id = R.layout.view_widget_transparent_5x4_s8;
        else if (isHighlightLayout(context)) layout_id = R.layout.view_widget_transparent_5x4_hl;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout_id);
        // With no address the prepared view is discarded for the fallback, which also skips all
        // click and list wiring below.
        if (address == null)
            remoteViews = buildFallbackViews(context, widgetId);
        else {
            // Key for these coordinates, used only to check whether a request for them is already
            // pending.
            final String key = WeatherFormatter.buildAddressId(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            WeatherEntity weatherData = widgetHelper.loadWeather(context,
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Set only when this pass starts a request for missing data; it forces the spinning
            // refresh icon further down.
            boolean requestRefresh = false;
            if (weatherData != null) {
                int apiOffsetMillis = 0;
                int offsetMillis;
                // The API offset is in hours and becomes milliseconds: "5.5" gives 5.5 × 3,600,000
                // = 19,800,000.
                try {
                    // get TimeZone offset
                    apiOffsetMillis = (int) (Float.parseFloat(weatherData.getOffset()
                    ) * 60f * 60f * 1000f);
                    // For the current address the shown offset follows the device zone, adding its
                    // DST savings when that zone is in daylight time now.
                    if (address.isCurrentAddress) {
                        offsetMillis = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetMillis += TimeZone.getDefault().getDSTSavings();
                        }

                        // if not change Timezone, offset from API == current offsetMillis
                        if (apiOffsetMillis == offsetMillis)
                            offsetMillis = apiOffsetMillis;
                    } else {
                        // Other addresses use the zone named in the weather data, with the same
                        // DST adjustment.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                        offsetMillis = timeZone.getRawOffset();

                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetMillis += timeZone.getDSTSavings();
                        }

                        if (apiOffsetMillis == offsetMillis)
                            offsetMillis = apiOffsetMillis;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    // Any failure falls back to the API value, which is still 0 if parsing that
                    // value was what failed; the assignment also keeps offsetMillis definitely set
                    // for the code below.
                    offsetMillis = apiOffsetMillis;
                }

                // layout
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherData.getCurrently().getSummary(), context));
                // Humidity is a fraction: 0.63 shows as 63%.
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherData.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, WeatherFormatter.getIconResource(weatherData.getCurrently().getIcon()));
                // The first daily entry gives the moon phase, parsed from its string form, and
                // also today's max and min below.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherData.getDaily().getData().get(0).getMoonPhase())));
                // For "C" the stored value is rounded, converted with fahrenheitToCelsius and
                // rounded again; any other unit shows the stored value rounded.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round((weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round((weatherData.getDaily().getData().get(0).getTemperatureMin())))));
                }
                // The clock follows the place's offset computed above rather than the device
                // clock; 24-hour mode blanks the AM/PM field.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetMillis, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offsetMillis, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetMillis, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // R.id.tv_rain_probability
                StringBuilder rainProbability = new StringBuilder();
                // Produces text such as "(type) 50%": a probability of "0.5" becomes 50, and a
                // null probability counts as 0.
                rainProbability.append("(" + WeatherFormatter.getPrecipTypeText(context, weatherData.getCurrently().getPrecipType()) + ")");

                Float pProbability;
                try {
                    rainProbability.append(" ");
                    pProbability = Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100;
                    // The cast truncates, so 0.999 shows as 99, not 100.
                    rainProbability.append((int) pProbability.floatValue());
                } catch (NumberFormatException e) {
                    // An unparseable probability falls back to 0.
                    rainProbability.append(" " + "0");
                }
                rainProbability.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());

                // wind
                StringBuilder tv_wind = new StringBuilder();
                // The preference defaults to km/h. Speeds are treated as mph and converted for
                // km/h or m/s; any other stored unit shows the raw value with the mile label.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    tv_wind.append(String.valueOf(Math.round(WeatherFormatter.mphToKmh(weatherData.getCurrently().getWindSpeed()))));
                    tv_wind.append(" " + context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    tv_wind.append(String.valueOf(Math.round(WeatherFormatter.mphToMs(weatherData.getCurrently().getWindSpeed()))));
                    tv_wind.append(" " + context.getString(R.string.distance_ms));
                } else {
                    tv_wind.append(String.valueOf(Math.round(weatherData.getCurrently().getWindSpeed())));
                    tv_wind.append(" " + context.getString(R.string.distance_mi));
                }
                remoteViews.setTextViewText(R.id.tv_wind, tv_wind.toString());

                // next request
                if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000L) {
                    // Runs only when the data is at least 1,800,000 ms (30 minutes) old and the
                    // device is online; requestRefresh stays false here, so the icon follows
                    // isRefreshing alone.
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestRefresh(context, address);
                    }
                }

                // Lists are attached only when weather exists; without it they are left unset for
                // this update.
                setRemoteAdapters(context, remoteViews, widgetId);
                WeatherFormatter.notifyWidgetDataChanged(context, widgetId);
                WeatherFormatter.clearWidgetPending(context, widgetId);
            } else {
                // next request
                if (!WidgetStore.pendingAddressIds.contains(key) && UtilsLib.isNetworkConnect(context)) {
                    // Skipped while a request for the same coordinates is pending or the device is
                    // offline, so repeated updates don't stack requests; when it runs, the spinner
                    // is shown.
                    requestRefresh = true;
                    requestRefresh(context, address);
                }

                // Placeholder content: date and time from the device clock, dashes for every value
                // and a cloudy icon.
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // add pendingintent
            PendingIntent pendingIntentRefreshWidget = createActionIntent(context, widgetId, "com.ralretra.florenceWIDGET_REFRESH");
            // Three actions from createActionIntent; only the refresh one is a direct click, the
            // other two are templates completed by each row's fill-in extras.
            PendingIntent pendingIntentHourly = createActionIntent(context, widgetId, "com.ralretra.florence.WIDGET_HOURLY_NEXT");
            PendingIntent pendingIntentDaily = createActionIntent(context, widgetId, "com.ralretra.florence.WIDGET_DAILY_NEXT");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefreshWidget);

            // Touch EVENT in List Hourly/Daily
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntentHourly);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentDaily);

            // refresh - GONE/VISIBLE
            if (WidgetStore.isRefreshing(widgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // A request started in this pass shows the spinner even when WidgetStore does not
            // report the widget as refreshing.
            if (requestRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent configIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action makes each widget's intent distinct, so with
            // request code 0 and FLAG_UPDATE_CURRENT the widgets don't share one PendingIntent and
            // overwrite each other's extras.
            configIntent.setAction(String.valueOf(widgetId));
            configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task.
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        }

        //Set remoteViews for appWidget
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Builds the no-location view on the smaller 4x2 layout: a not-found label, today's date,
     * device-clock time and dashes, with a tap that opens settings. It replaces the whole 5x4
     * view, so no lists, refresh button or spinner are wired.
     */
    public RemoteViews buildFallbackViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_4x2);

        remoteViews.setTextViewText(R.id.tv_address_name,
                context.getString(R.string.lbl_location_not_found));

        remoteViews.setTextViewText(R.id.tv_widget_day,
                UtilsLib.getDateTime(System.currentTimeMillis(),
                        "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(
                    System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(
                    System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(
                    System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        // Unlike the normal tap, this one carries the widget id instead of a location name and
        // does not clear the task.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent configPendingIntent = PendingIntent.getActivity(context,
                0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        return remoteViews;
    }
}
