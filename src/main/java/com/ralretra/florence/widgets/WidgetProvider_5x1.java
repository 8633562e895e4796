/*
 * Builds and pushes the RemoteViews for one instance of a single-row weather widget. The widget's
 * address is resolved from its stored position, a device-specific layout is chosen, and clock,
 * date, current conditions and today's high/low are filled from cached weather, or placeholders
 * when none is cached. The location's clock offset is recomputed from a time zone so daylight
 * saving is applied. Stale or missing weather triggers requestRefresh when online, and the refresh
 * button becomes a spinner during a refresh. With no address, createEmptyViews supplies the
 * layout, and the method ends with one updateAppWidget call.
 */
package com.ralretra.florence.widgets;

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
import com.ralretra.florence.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Rendering depends on inherited state: widgetHelper, timeFormat, temperatureUnit and
 * addressCount. Unlike the three-row provider, no list adapters are bound.
 */
public class WidgetProvider_5x1 extends BaseWidgetProvider {

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The helper is created lazily and reused by later updates on this provider instance.
        if (widgetHelper == null) {
            widgetHelper = new WidgetAddressNavigator();
        }

        int posAddress = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        // A null address sends the method to createEmptyViews.
        Address address = widgetHelper.selectAddress(context, posAddress, appWidgetId);

        // The device checks run in this order, so the Note 8 layout takes precedence over S8, and
        // S8 over highlight.
        int layoutResource = R.layout.view_widget_5x1;
        if (isNote8Layout(context)) {
            layoutResource = R.layout.view_widget_5x1_note8;
        } else if (isS8Layout(context)) {
            layoutResource = R.layout.view_widget_5x1_s8;
        } else if (isHighlightLayout(context)) {
            layoutResource = R.layout.view_widget_5x1_hl;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                layoutResource);
        if (address == null) {
            views = createEmptyViews(context, appWidgetId);
        } else {
            boolean isFetch = false;
            // keyLocation matches the ids in WidgetStore.pendingAddressIds, so the missing-data
            // branch skips a duplicate request.
            String keyLocation = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            WeatherEntity weatherEntity = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            String todayString = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + TimeFormatter.formatDate(context, System.currentTimeMillis());
            // Provisional phone-local time; it is overwritten below when weather with an offset
            // exists.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            // 12-hour mode overwrites the 24-hour text and adds the AM/PM marker.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            views.setTextViewText(R.id.tv_widget_date, todayString);
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // The background for an empty icon is used until the current icon replaces it.
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherFormatter.getBackgroundResource(""));
            if (weatherEntity != null) {
                int offset = 0;
                try {
                    // Hours are converted to milliseconds, e.g. "-3" → -10,800,000. If parsing
                    // throws, the time-zone steps below are skipped and offset stays 0.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // The zone's current offset, daylight saving included, wins over the reported one
                    if (address.isCurrentAddress) {
                        // Raw offset plus DST savings when daylight time is in effect, e.g. a
                        // UTC+1 zone in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms.
                        int zoneOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            zoneOffset = zoneOffset + TimeZone.getDefault().getDSTSavings();
                        }
                        // This assignment happens whenever the values differ, so on success the
                        // zone offset is always the one used.
                        if (offset != zoneOffset) {
                            offset = zoneOffset;
                        }
                    } else {
                        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an
                        // unknown zone yields an offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        int zoneOffset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            zoneOffset = zoneOffset + timeZone.getDSTSavings();
                        }
                        if (offset != zoneOffset) {
                            offset = zoneOffset;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // These writes replace the provisional phone time with the location's time.
                views.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(offset, "hh:mm"));
                    views.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatTime(offset, "a"));
                }
                views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                views.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getIconResource(weatherEntity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherFormatter.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
                // Values are Fahrenheit. Celsius output rounds before converting and again after,
                // so 71.6 is converted as 72. The high and low come from daily entry 0, which must
                // exist.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round((weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                views.setImageViewBitmap(R.id.iv_background_widget, null);
                // The text has the form "(type) NN%". A null probability counts as 0 and an
                // unparsable one appends " 0".
                StringBuilder precipBuilder = new StringBuilder();
                precipBuilder.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    precipBuilder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    precipBuilder.append(" 0");
                }
                precipBuilder.append("%");
                // Weather 1,800,000 ms (30 minutes) old or more is refreshed while online, with no
                // pending-request check.
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 30 * 60 * 1000) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestRefresh(context, address);
                    }
                }
            } else {
                // Requests weather only if none is pending for these coordinates and the device is
                // online. isFetch then forces the spinner below.
                if (!WidgetStore.pendingAddressIds.contains(keyLocation) && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                    isFetch = true;
                }
                // Every weather field, including the address name and high/low, shows "--" until
                // data arrives.
                views.setTextViewText(R.id.tv_widget_address_name, "--");
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getIconResource(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherFormatter.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_widget_temperature, "--");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
            }
            // The action strings must match exactly what the receiving code checks; each intent is
            // built for this appWidgetId.
            PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_NEXT");
            PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_REFRESH");
            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            // Step arrows appear only with more than one address.
            if (addressCount <= 1) {
                views.setViewVisibility(R.id.iv_next_widget, View.GONE);
                views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            if (WidgetStore.isRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // Overrides the refresh-state result so a request started during this update shows the
            // spinner immediately.
            if (isFetch) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent it = new Intent(context, SettingActivity.class);
            // The widget id as action keeps each widget's PendingIntent distinct under request
            // code 0, since extras are not compared. FLAG_UPDATE_CURRENT then cannot overwrite
            // another widget's KEY_LOCATION_WIDGET.
            it.setAction(String.valueOf(appWidgetId));
            it.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // With NEW_TASK, CLEAR_TASK clears the existing task before SettingActivity starts.
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The whole root view opens settings.
            views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The no-address layout is view_widget_4x1, with every weather field set to "--" and a default
     * icon. Time is one string, with AM/PM in 12-hour mode.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_4x1);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.formatDate(context, System.currentTimeMillis())));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent it = new Intent(context, SettingActivity.class);
        it.setAction(String.valueOf(appWidgetId));
        // The empty layout passes the widget id as an extra, and unlike the filled layout omits
        // CLEAR_TASK.
        it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The tap target is rl_widget, so the 4x1 layout must contain that id.
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }

    @Override
    public int getRowCount() {
        // This layout shows one row.
        return 1;
    }

}
