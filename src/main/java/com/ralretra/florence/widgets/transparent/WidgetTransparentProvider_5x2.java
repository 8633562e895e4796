/*
 * Builds and pushes the home-screen view for a 5x2 weather widget that shows one saved location.
 * updateWidget looks up the widget's stored address position, asks WidgetAddressNavigator for the
 * address and its cached WeatherEntity, and picks a layout variant. It then fills the views in one
 * of three ways: live values from the entity, "--" placeholders while data is missing, or the
 * separate location-not-found view from createNotFoundViews. It may call requestRefresh when
 * cached data is at least 30 minutes old or absent. It reads the inherited widgetHelper,
 * temperatureUnit and timeFormat fields and WidgetStore's pending and refreshing state, and it
 * finishes with a single updateAppWidget call.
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

public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {

    /**
     * Size hook overridden from BaseWidgetProvider; the 5x2 variant reports two rows, where the
     * 5x3 provider reports three.
     */
    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The helper is created on first use so that selectAddress and loadWeather below always
        // have an instance to call.
        if (widgetHelper == null) widgetHelper = new WidgetAddressNavigator();
        // The stored position for this widget id picks which saved address it shows; a null result
        // from selectAddress sends the method to the not-found view.
        int index = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetHelper.selectAddress(context, index, appWidgetId);
        // Layout checks run in order and the first true one wins, so a device that passes both the
        // Note8 and S8 checks gets the Note8 layout; if none is true, the default 5x2 layout
        // stays.
        int layoutId = R.layout.view_widget_transparent_5x2;
        if (isNote8Layout(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_note8;
        } else if (isS8Layout(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_s8;
        } else if (isHighlightLayout(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_hl;
        }
        // Built before the address check so both branches can assign to it; when address is null
        // this instance is discarded and replaced by createNotFoundViews.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        if (address == null) {
            remoteViews = createNotFoundViews(context, appWidgetId);
        } else {
            // addressId is consulted only in the no-data branch, to see whether a fetch for this
            // coordinate pair is already pending in WidgetStore.
            String addressId = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // A null entity selects the placeholder branch; otherwise every value below is read
            // from this cached entity.
            WeatherEntity weatherEntity = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Set only when this call itself starts a fetch for missing data; it forces the
            // spinner on below even if WidgetStore.isRefreshing returns false.
            boolean isRefreshing = false;
            if (weatherEntity != null) {
                int timeOffset = 0;
                // Shown time uses the zone's current offset; the reported offset is only the fallback
                int timezoneSystem;
                try {
                    // The offset string is in hours and is scaled to milliseconds, e.g. "5.5" ×
                    // 3,600,000 = 19,800,000; a null or non-numeric string throws here and leaves
                    // timeOffset at 0 for the catch.
                    timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // For the current location the device's default zone is used, so the clock
                    // follows the phone's own DST state; raw offset plus DST savings is the offset
                    // in effect right now.
                    if (address.isCurrentAddress) {
                        timezoneSystem = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timezoneSystem = timezoneSystem + TimeZone.getDefault().getDSTSavings();
                        }
                        if (timeOffset == timezoneSystem) {
                            timezoneSystem = timeOffset;
                        }
                    } else {
                        // Other locations use the zone id from the response; TimeZone.getTimeZone
                        // returns GMT for an unknown id, so a bad id yields offset 0 instead of
                        // throwing.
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

                // The date line is not given timezoneSystem, so near midnight it can show a
                // different day from the location's clock below.
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a 0–1 fraction: 0.634 × 100 rounds to 63 and shows as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, WeatherFormatter.getIconResource(weatherEntity.getCurrently().getIcon()));
                // The moon phase and the max/min temperatures all read the first daily entry, so
                // the daily list must hold at least one item or get(0) throws; the phase arrives
                // as a string and is parsed to a double.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(((DataDay) weatherEntity.getDaily().getData().get(0)).getMoonPhase())));

                // Source temperatures are treated as Fahrenheit; for "C" each reading is rounded
                // to whole degrees first, converted, then rounded again, so conversion starts from
                // the rounded value. Any unit other than "C" shows the Fahrenheit figure.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(((DataDay) weatherEntity.getDaily().getData().get(0)).getTemperatureMin()))));
                }

                // 12h splits the clock into "hh:mm" and a separate AM/PM view, both computed from
                // the location offset; 24h uses "HH:mm" and clears the marker view.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(timezoneSystem, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(timezoneSystem, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(timezoneSystem, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Produces "(<type>) NN%": a probability of "0.5" gives (int)(0.5 × 100) = 50, so
                // the text reads "(<type>) 50%"; the cast truncates rather than rounds.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability is read as "0", and a non-numeric one reaches the catch,
                    // so both cases show 0.
                    String rain = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    stringBuilder.append(" ").append((int) (Float.parseFloat(rain) * 100));
                } catch (NumberFormatException e) {
                    stringBuilder.append(" 0");
                }
                stringBuilder.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, stringBuilder.toString());

                StringBuilder windBuilder = new StringBuilder();
                // The unit defaults to Kmh and the source speed is treated as mph; Ms uses
                // mphToMs, and any other stored value shows the unconverted figure with the mile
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

                // 1,800,000 ms is 30 minutes; older data triggers a refresh when the device is
                // online, but the old values stay on screen and isRefreshing is not set on this
                // path.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                }
            } else {
                // The request is skipped when this coordinate pair already has a pending fetch, so
                // repeated updates do not queue duplicates; when offline, only the placeholders
                // are shown.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                    isRefreshing = true;
                }

                // With no weather, every value shows "--" and the clock uses the device zone,
                // because no location offset is known.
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

            // The refresh tap PendingIntent is built with this widget's id, so each widget's
            // refresh button is tied to that widget.
            PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_REFRESH");
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            // WidgetStore's flag swaps the refresh icon for its animation; the isRefreshing check
            // after it can only turn the animation on, never off.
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

            // The action is set to the widget id so each widget gets its own PendingIntent:
            // request code 0 is shared, and PendingIntent matching compares actions but not
            // extras. Without this, FLAG_UPDATE_CURRENT would let one widget overwrite another's
            // location extra.
            Intent detailIntent = new Intent(context, SettingActivity.class);
            detailIntent.setAction(String.valueOf(appWidgetId));
            detailIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK combined with NEW_TASK launches SettingActivity in a fresh task and
            // clears whatever task the app already had.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        // Runs on both the found and not-found paths and replaces the widget's whole view with the
        // RemoteViews built above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Fallback for a widget whose address lookup returned null: it uses the 4x2 transparent
     * layout, sets every weather field to "--", and reads the clock in the device zone.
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
        // Unlike the found path, this intent carries the widget id extra instead of a location
        // name and omits CLEAR_TASK, so SettingActivity opens without clearing an existing task.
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
