/*
 * Draws the three-row weather widget. It picks the widget's current address through
 * WidgetAddressNavigator, loads that address's weather, and fills one RemoteViews with clock,
 * date, conditions, temperatures, precipitation, wind and sunrise/sunset, using placeholders when
 * no weather exists yet. Display choices come from inherited values such as timeFormat,
 * temperatureUnit and addressCount, and the same pass wires the arrow, refresh, list-item and
 * whole-widget taps. With no address at all it swaps in the separate layout from buildEmptyViews.
 * Either way the result is handed to AppWidgetManager in a single update.
 */
package com.ralretra.florence.widgets;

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
import com.ralretra.florence.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {
    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public void updateWidget(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        if (widgetHelper == null) {
            widgetHelper = new WidgetAddressNavigator();
        }
        // The stored index may be -1 or stale; selectAddress clamps it, writes the corrected value
        // back, and returns null only when the address list is empty.
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetHelper.selectAddress(context, position, appWidgetId);
        // Device-specific layouts are checked in a fixed order, so a device passing several checks
        // gets the first match; every variant must carry the view ids set below.
        int layoutId = R.layout.view_widget_5x3;
        if (isNote8Layout(context)) {
            layoutId = R.layout.view_widget_5x3_note8;
        } else if (isS8Layout(context)) {
            layoutId = R.layout.view_widget_5x3_s8;
        } else if (isHighlightLayout(context)) {
            layoutId = R.layout.view_widget_5x3_hl;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        if (address != null) {
            boolean refreshing = false;
            // Checked against WidgetStore.pendingAddressIds in the no-data branch, so a second
            // fetch is not requested for an address already pending.
            String addressId = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WeatherEntity entity = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Device-clock values are filled first so the header is complete even without weather;
            // when weather exists they are overwritten below with the location's own time.
            String todayString = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") +
                    TimeFormatter.formatDate(context, System.currentTimeMillis());
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, todayString);
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // Neutral background until the current weather icon chooses a specific one.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherFormatter.getBackgroundResource(""));
            if (entity != null) {
                // Only the first daily entry is read; it supplies today's sunrise, sunset, maximum
                // and minimum.
                DataDay dataDay = entity.getDaily().getData().get(0);
                // time zone offset of the location in milliseconds
                int offset = 0;
                try {
                    // Starts from the reported hour offset, e.g. "5.5" gives 5.5 × 3,600,000 =
                    // 19,800,000 ms; a parse failure jumps to the catch with the offset still 0.
                    offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
                    // For the device's current location the device time zone wins: raw offset plus
                    // DST savings when DST is in effect now, so +1 h raw with +1 h DST gives
                    // 7,200,000 ms.
                    if (address.isCurrentAddress) {
                        offset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000 == offset) {
                            offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
                        }
                    } else {
                        // Other addresses use the zone id from the weather data, so DST follows
                        // that zone's rules; TimeZone.getTimeZone returns GMT for an unrecognised
                        // id, giving an offset of 0.
                        TimeZone tz = TimeZone.getTimeZone(entity.getTimezone());
                        offset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += tz.getDSTSavings();
                        }
                        if (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000 == offset) {
                            offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure keeps whatever offset was reached and only logs, so drawing
                    // continues.
                    DebugLog.loge(ex);
                }
                // Humidity arrives as a fraction; 0.63 becomes "63%".
                remoteViews.setTextViewText(R.id.tv_humidity,
                        String.valueOf(Math.round(entity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index,
                        WeatherFormatter.getUvIndexText(context, entity.getCurrently().getUvIndex()));
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary,
                        WeatherFormatter.translateSummary(entity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getIconResource(entity.getCurrently().getIcon()));


                remoteViews.setImageViewResource(R.id.iv_default_background_widget,
                        WeatherFormatter.getBackgroundResource(entity.getCurrently().getIcon()));
                // Sunrise and sunset are epoch seconds, multiplied by 1000L so the product is
                // computed as a long. Here the header clock is replaced by the location's time
                // derived from the offset.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_sunrise,
                            TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset,
                            TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatTime(offset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise,
                            TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset,
                            TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(offset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                }

                // Temperatures are treated as Fahrenheit. The C branch rounds to a whole degree,
                // converts, then rounds again, while the F branch only rounds.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature,
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(entity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    remoteViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(entity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(entity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature,
                            String.valueOf(Math.round(entity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    remoteViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(Math.round(entity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(Math.round(entity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Clears any bitmap previously set on this image view.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                // Builds text such as "(type) 35%". A null probability counts as "0", "0.35"
                // becomes 35 through a truncating int cast, and an unparsable string falls back to
                // 0.
                StringBuilder precipBuilder = new StringBuilder();
                precipBuilder.append("(")
                        .append(WeatherFormatter.getPrecipTypeText(context, entity.getCurrently().getPrecipType()))
                        .append(")");
                try {
                    precipBuilder.append(" ").append((int) (100 * Float.parseFloat(
                            entity.getCurrently().getPrecipProbability() == null ? "0" :
                                    entity.getCurrently().getPrecipProbability())));
                } catch (NumberFormatException ex) {
                    precipBuilder.append(" ").append("0");
                }
                precipBuilder.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipBuilder.toString());
                StringBuilder windBuilder = new StringBuilder();
                // Wind speed is read as mph and converted according to the preference, which
                // defaults to km/h. Any stored unit other than km/h or m/s shows the raw figure
                // with the miles label.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
                        WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    windBuilder.append(String.valueOf(Math.round(WeatherFormatter.mphToKmh(entity.getCurrently().getWindSpeed()))));
                    windBuilder.append(" ").append(context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT",
                        WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    windBuilder.append(String.valueOf(Math.round(WeatherFormatter.mphToMs(entity.getCurrently().getWindSpeed()))));
                    windBuilder.append(" ").append(context.getString(R.string.distance_ms));
                } else {
                    windBuilder.append(String.valueOf(Math.round(entity.getCurrently().getWindSpeed())));
                    windBuilder.append(" ").append(context.getString(R.string.distance_mi));
                }

                remoteViews.setTextViewText(R.id.tv_wind, windBuilder.toString());
                // Data older than 30 minutes (1,800,000 ms) triggers a refresh only when a network
                // is available; the older values stay on screen until then.
                if (System.currentTimeMillis() - entity.getUpdatedTime() >= 30 * 60 * 1000L && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                }
                // Attaches the hourly and daily list adapters, then signals a data change for this
                // widget through WeatherFormatter.
                setRemoteAdapters(context, remoteViews, appWidgetId);
                WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
            } else {
                // With no weather yet, a fetch is requested only when none is pending for this
                // address and a network exists. Setting refreshing makes the spinner appear on
                // this same draw.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                    refreshing = true;
                }
                // Placeholders replace every data field, including the address name that was set
                // earlier.
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getIconResource(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherFormatter.getBackgroundResource(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Intent actions match only by exact string, so receivers must use these spellings
            // character for character.
            PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_NEXT");
            PendingIntent prePendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_PREVIOUS");
            PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_REFRESH");
            PendingIntent hourItemPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_HOURLY_NEXT");
            PendingIntent dayItemPendingIntent = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, prePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            // Collection rows cannot carry their own pending intents; each template is combined
            // with the fill-in intent that the adapter gives each row.
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourItemPendingIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dayItemPendingIntent);

            // Arrows are only useful with more than one address, so with one address they are
            // removed from the layout.
            if (addressCount > 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            }

            // The spinner replaces the refresh button while a non-empty address id is recorded for
            // this widget. The local refreshing flag then forces the spinner for a fetch started
            // in this call.
            if (WidgetStore.isRefreshing(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            if (refreshing) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent clickIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action makes each widget's intent differ under
            // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, identical intents
            // would share one PendingIntent, and the last widget's extras would replace the
            // others.
            clickIntent.setAction(String.valueOf(appWidgetId));
            clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        } else {
            // No saved addresses: the layout built above is discarded in favour of the empty view.
            remoteViews = buildEmptyViews(context, appWidgetId);
        }
        // One update call per draw pushes whichever view was built.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Built when the address list is empty: today's date, the device time in the chosen format and
     * a fixed background. Tapping opens SettingActivity with the widget id as an extra, and again
     * the id is used as the action so each widget's intent stays distinct.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.formatDate(context, System.currentTimeMillis())));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra("appWidgetId", appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }
}
