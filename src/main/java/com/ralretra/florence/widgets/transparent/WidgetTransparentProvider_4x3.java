/*
 * Renders the three-row transparent weather widget, which adds hourly and daily lists to the
 * fields of the two-row version. updateWidget resolves the widget's stored address and loads
 * cached weather for its coordinates. It fills in current conditions or "--" placeholders, and
 * requests a refresh when data is missing or older than thirty minutes. With weather present it
 * binds remote adapters to the lists and signals that their data changed. It also installs click
 * templates so list rows send the hourly and daily next actions; a null address routes to
 * createNotFoundViews, and the finished views are pushed through AppWidgetManager.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

    /**
     * Fixed at 3 for this widget size, against 2 in the two-row transparent provider.
     */
    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Lazily creates the inherited helper on first use; later updates on the same instance
        // reuse it.
        if (widgetHelper == null) {
            widgetHelper = new WidgetAddressNavigator();
        }
        int addressPos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        // May return null, in which case everything below is replaced by the not-found view.
        Address currentAddress = widgetHelper.selectAddress(context, addressPos, appWidgetId);
        RemoteViews views;

        // Note8, S8 and highlight variants are tried in that order and the first match wins,
        // otherwise the default layout is used. Each variant must carry the same view ids,
        // including both list ids.
        int layoutId = R.layout.view_widget_transparent_4x3;
        if (isNote8Layout(context)) {
            layoutId = R.layout.view_widget_transparent_4x3_note8;
        } else if (isS8Layout(context)) {
            layoutId = R.layout.view_widget_transparent_4x3_s8;
        } else if (isHighlightLayout(context)) {
            layoutId = R.layout.view_widget_transparent_4x3_hl;
        }
        views = new RemoteViews(context.getPackageName(), layoutId);

        if (currentAddress == null) {
            views = createNotFoundViews(context, appWidgetId);
        } else {
            boolean hasRequested = false;
            // Keys the pending-refresh set; it is only consulted when no weather is cached.
            String addressId = WeatherFormatter.buildAddressId(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng());
            WeatherEntity weatherEntity = widgetHelper.loadWeather(context, currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng());

            views.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());

            if (weatherEntity != null) {
                // Left at 0 when the offset string cannot be parsed, and that 0 is then the
                // fallback.
                int offset = 0;
                // offset shown on the clock: the device zone for the current address, else the weather's zone
                int offsetTimeZone;
                try {
                    // Converts fractional hours to milliseconds: "-3.5" gives -3.5 * 3,600,000 =
                    // -12,600,000 ms.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // The device's own location follows the device zone, adding DST savings only
                    // while daylight time is active at this moment.
                    if (currentAddress.isCurrentAddress) {
                        offsetTimeZone = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetTimeZone += TimeZone.getDefault().getDSTSavings();
                        }
                        if (offset == offsetTimeZone) {
                            offsetTimeZone = offset;
                        }
                    } else {
                        // An unrecognised zone id makes Java's getTimeZone return GMT, so the
                        // offset becomes 0 without an exception.
                        TimeZone currentTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        offsetTimeZone = currentTimeZone.getRawOffset();
                        if (currentTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            offsetTimeZone += currentTimeZone.getDSTSavings();
                        }
                        if (offset == offsetTimeZone) {
                            offsetTimeZone = offset;
                        }
                    }
                } catch (Exception e) {
                    // Falls back to the weather offset on any exception, for example a null offset
                    // string.
                    DebugLog.loge(e);
                    offsetTimeZone = offset;
                }

                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

                // view summary
                views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                // 0.82 * 100 rounds to 82, shown as "82%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, WeatherFormatter.getIconResource(weatherEntity.getCurrently().getIcon()));
                // Today's values, including the moon phase string parsed to a double, come from
                // the first entry of the daily data.
                views.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble((weatherEntity
                        .getDaily().getData().get(0).getMoonPhase()))));

                // view temp, min, max temp
                if (temperatureUnit.equals("C")) {
                    // Values are rounded to whole degrees before fahrenheitToCelsius and rounded
                    // again after it, so 50.4 is converted as 50.
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently()
                            .getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius((Math.round(weatherEntity
                            .getDaily().getData().get(0).getTemperatureMax()))))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily()
                            .getData().get(0).getTemperatureMin())))));
                } else {
                    // The plain branch shows the stored values rounded, with no conversion.
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round((Math.round(weatherEntity.getDaily().getData().get(0)
                            .getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0)
                            .getTemperatureMin()))));
                }

                // view time
                if (timeFormat.equals("12h")) {
                    // In 12-hour mode the AM/PM marker gets its own view; 24-hour mode blanks that
                    // view so it shows nothing.
                    views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetTimeZone, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offsetTimeZone, "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetTimeZone, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // view rain probability
                StringBuilder rainInfo = new StringBuilder();
                // Produces "(type) NN%", type label first.
                rainInfo.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // Null is treated as "0"; text that is not a number is caught below and also
                    // shows 0. Truncating cast: "0.999" yields 99.
                    String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    int rainPercent = (int) (Float.parseFloat(precipProbability) * 100);
                    rainInfo.append(" ").append(rainPercent);
                } catch (NumberFormatException ex) {
                    rainInfo.append(" 0");
                }
                rainInfo.append("%");
                views.setTextViewText(R.id.tv_rain_probability, rainInfo.toString());

                // view weather wind info
                StringBuilder windInfo = new StringBuilder();
                // The preference defaults to km/h; a value matching neither km/h nor m/s falls
                // through to the raw speed with the mile label, the same value the other branches
                // feed to their mph converters.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    windInfo.append(String.valueOf(Math.round(WeatherFormatter.mphToKmh(weatherEntity.getCurrently().getWindSpeed()))));
                    windInfo.append(" ").append(context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    windInfo.append(String.valueOf(Math.round(WeatherFormatter.mphToMs(weatherEntity.getCurrently().getWindSpeed()))));
                    windInfo.append(" ").append(context.getString(R.string.distance_ms));
                } else {
                    windInfo.append(String.valueOf(Math.round(weatherEntity.getCurrently().getWindSpeed())));
                    windInfo.append(" ").append(context.getString(R.string.distance_mi));
                }

                views.setTextViewText(R.id.tv_wind, windInfo.toString());

                // 30 minutes is 1,800,000 ms; older data asks for a refresh only when a network is
                // available, while the cached values stay displayed.
                long timeSpend = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                if (timeSpend >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, currentAddress);
                }

                // Adapters are bound and the list data change is signalled only when weather
                // exists; the no-data branch binds neither in this call.
                setRemoteAdapters(context, views, appWidgetId);
                WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
            } else {

                // Requests a refresh only if none is already pending for this address and the
                // device is online; hasRequested then turns the spinner on.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, currentAddress);
                    hasRequested = true;
                }

                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

                // view summary
                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                // view time
                if (timeFormat.equals("12h")) {
                    // With no weather the clock shows device-local time.
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // Carries this widget's id, so the refresh broadcast targets this instance.
            PendingIntent pendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_REFRESH");

            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent);

            // Each list row's fill-in intent is merged into these templates, so a row adds its own
            // data while the action and widget id come from here.
            PendingIntent toastPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_HOURLY_NEXT");
            PendingIntent toastPendingIntent1 = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_DAILY_NEXT");

            views.setPendingIntentTemplate(R.id.widget_hourly_list, toastPendingIntent);
            views.setPendingIntentTemplate(R.id.widget_daily_list, toastPendingIntent1);

            // While this widget is refreshing, the static icon is hidden and the animated one
            // shown.
            if (WidgetStore.isRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Overrides the result above when a refresh was requested in this same update.
            if (hasRequested) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent intent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's settings PendingIntent
            // separate. Matching ignores extras, so otherwise request code 0 plus
            // FLAG_UPDATE_CURRENT would let one widget's address overwrite another's.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
            // CLEAR_TASK with NEW_TASK opens settings in a cleared task.
            int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.setFlags(flag);

            views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Sends the finished views, normal or not-found, to this widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Placeholder for a missing address: the not-found title, today's date, device-local time,
     * "--" in each value, and a tap that opens settings carrying the widget id.
     */
    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
        // Built from the two-row transparent layout; no list adapters, list templates or refresh
        // handler are set on it.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        // view summary
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // view time
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Passes the widget id instead of an address, and the flags below leave out CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.setFlags(flag);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

}
