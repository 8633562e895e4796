/*
 * Builds and pushes the home-screen view for a 5x3 weather widget: one saved location's current
 * conditions plus a daily list (widget_daily_list). updateWidget resolves the widget's address
 * through WidgetAddressNavigator, loads its cached WeatherEntity and picks a layout variant. It
 * then fills live values, "--" placeholders, or the location-not-found view from
 * createNotFoundViews. The daily list is wired with setRemoteAdapters and notifyWidgetDataChanged
 * only when cached weather exists, and list taps share one WIDGET_DAILY_NEXT template intent.
 * Stale or missing data can trigger requestRefresh, with WidgetStore tracking pending fetches and
 * refresh state.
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
import com.ralretra.florence.models.weather.DataDay;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.widgets.WidgetAddressNavigator;
import com.ralretra.florence.widgets.WidgetStore;
import com.ralretra.florence.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {

    /**
     * Size hook overridden from BaseWidgetProvider; the 5x3 variant reports three rows, one more
     * than the 5x2 provider.
     */
    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The helper is created on first use so the address and weather lookups below have an
        // instance to call.
        if (widgetHelper == null) widgetHelper = new WidgetAddressNavigator();
        int index = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        // The widget's stored position selects the saved address; a null address discards the
        // layout built below and uses the not-found view.
        Address address = widgetHelper.selectAddress(context, index, appWidgetId);
        // The variant checks are ordered and the first match wins: Note8, then S8, then highlight,
        // otherwise the default 5x3 layout.
        int layoutId = R.layout.view_widget_transparent_5x3;
        if (isNote8Layout(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_note8;
        } else if (isS8Layout(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_s8;
        } else if (isHighlightLayout(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_hl;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        // Declared outside the branches but assigned only in the found-address branch; the
        // not-found path never reads it.
        WeatherEntity weatherEntity;
        if (address == null) {
            remoteViews = createNotFoundViews(context, appWidgetId);
        } else {
            // Used only when weather is missing, to avoid starting a second fetch for coordinates
            // already in WidgetStore.pendingAddressIds.
            String addressId = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            weatherEntity = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // True only when this call starts a fetch for missing data, which forces the spinner
            // visible further down.
            boolean isRefreshing = false;
            if (weatherEntity != null) {
                int timeOffset = 0;
                // Shown time uses the zone's current offset; the reported offset is only the fallback
                int timezoneSystem;
                try {
                    // Offset hours become milliseconds, e.g. "-3" × 3,600,000 = -10,800,000; a
                    // null or unparseable offset throws before any assignment, so the catch falls
                    // back to 0.
                    timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // The current location follows the device zone, and any other location follows
                    // the response's zone id; in both cases DST savings are added only while that
                    // zone is in daylight time now.
                    if (address.isCurrentAddress) {
                        timezoneSystem = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timezoneSystem = timezoneSystem + TimeZone.getDefault().getDSTSavings();
                        }
                        if (timeOffset == timezoneSystem) {
                            timezoneSystem = timeOffset;
                        }
                    } else {
                        // An unrecognised zone id resolves to GMT through TimeZone.getTimeZone,
                        // giving a raw offset of 0 rather than an exception.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        timezoneSystem = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            timezoneSystem = timezoneSystem + timeZone.getDSTSavings();
                        }
                        if (timeOffset == timezoneSystem) {
                            timezoneSystem = timeOffset;
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                    timezoneSystem = timeOffset;
                }

                // The date comes from UtilsLib.getDateTime without the location offset, so it can
                // disagree with the location clock around midnight.
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a percent: 0.81 becomes 81%.
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, WeatherFormatter.getIconResource(weatherEntity.getCurrently().getIcon()));
                // Reads the first daily entry, as the temperature lines below do; an empty daily
                // list makes get(0) throw.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(((DataDay) weatherEntity.getDaily().getData().get(0)).getMoonPhase())));

                // Temperatures are taken as Fahrenheit; "C" rounds to whole degrees, converts,
                // then rounds the result, while any other unit shows the rounded Fahrenheit value.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMin()))));
                }

                // Times use timezoneSystem so they match the location; 12h puts the AM/PM marker
                // in its own view, and 24h empties that view.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(timezoneSystem, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(timezoneSystem, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(timezoneSystem, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Yields "(<type>) NN%", e.g. "0.5" gives (int)(0.5 × 100) = 50; the int cast
                // truncates any fraction.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability becomes "0", and bad text is caught below, so both show
                    // 0.
                    String precipProbability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    stringBuilder.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
                } catch (NumberFormatException e) {
                    stringBuilder.append(" 0");
                }
                stringBuilder.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, stringBuilder.toString());

                StringBuilder windBuilder = new StringBuilder();
                // The preference defaults to Kmh and the stored speed is treated as mph; Ms
                // converts with mphToMs, and any other value is shown unconverted with the mile
                // label.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    windBuilder.append(String.valueOf(Math.round(WeatherFormatter.mphToKmh(weatherEntity.getCurrently().getWindSpeed()))));
                    windBuilder.append(" ").append(context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    windBuilder.append(String.valueOf(Math.round(WeatherFormatter.mphToMs(weatherEntity.getCurrently().getWindSpeed()))));
                    windBuilder.append(" ").append(context.getString(R.string.distance_ms));
                } else {
                    windBuilder.append(String.valueOf(Math.round(weatherEntity.getCurrently().getWindSpeed())));
                    windBuilder.append(" ").append(context.getString(R.string.distance_mi));
                }
                remoteViews.setTextViewText(R.id.tv_wind, windBuilder.toString());

                // After 30 minutes (1,800,000 ms) with a network, a refresh is requested while the
                // stale values remain shown; isRefreshing stays false here.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                }

                // The daily list is hooked up only when weather exists, so the placeholder path
                // leaves the list without an adapter call and data-changed notice in this update.
                setRemoteAdapters(context, remoteViews, appWidgetId);
                WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
            } else {
                // A fetch is started only if none is pending for these coordinates and the device
                // is online; otherwise just the placeholders below are shown.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                    isRefreshing = true;
                }

                // Without data every field shows "--" and the clock falls back to the device zone,
                // since no location offset is available.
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

            PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_REFRESH");
            // Both action intents receive this widget's id; the daily one becomes the list's
            // shared template, and items supply their own fill-in data.
            PendingIntent nextDailyIntent = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, nextDailyIntent);
            // The icon and animation visibilities are driven by WidgetStore first; a locally
            // started fetch can then only force the animation on.
            if (WidgetStore.isRefreshing(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            if (isRefreshing) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Using the widget id as the action keeps each widget's PendingIntent distinct under
            // the shared request code 0, because intent matching ignores extras; otherwise
            // FLAG_UPDATE_CURRENT would overwrite another widget's location extra.
            Intent detailIntent = new Intent(context, SettingActivity.class);
            detailIntent.setAction(String.valueOf(appWidgetId));
            detailIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK plus CLEAR_TASK opens SettingActivity in a fresh task, clearing any task
            // the app already had.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        // Reached on every path, replacing the widget's entire view with the RemoteViews built
        // above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Fallback for a null address: it uses the 4x2 transparent layout, shows the not-found label
     * and "--" everywhere, and reads the clock from the device zone, with no list or refresh
     * wiring.
     */
    public RemoteViews createNotFoundViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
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

        Intent detailIntent = new Intent(context, SettingActivity.class);
        detailIntent.setAction(String.valueOf(widgetId));
        // This path passes the widget id extra instead of a location name and leaves out
        // CLEAR_TASK, so an existing task is not cleared when SettingActivity opens.
        detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detailIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }
}
