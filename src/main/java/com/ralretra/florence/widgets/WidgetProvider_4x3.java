/*
 * Builds and pushes the RemoteViews for one instance of a three-row weather widget. The widget's
 * stored address position is resolved to an address through the navigator helper, and a
 * device-specific layout is chosen. The layout is then filled with clock, date, current
 * conditions, temperatures, precipitation and humidity from cached weather, or with placeholders
 * when no weather is cached. With no address, createEmptyViews supplies a separate layout instead.
 * Stale or missing weather triggers requestRefresh when the network is up, and the refresh button
 * turns into a spinner while a refresh runs. The method ends with one updateAppWidget call.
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

/**
 * Rendering depends on inherited state: widgetHelper, timeFormat ("12h" or otherwise),
 * temperatureUnit ("C" or otherwise) and addressCount.
 */
public class WidgetProvider_4x3 extends BaseWidgetProvider {

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The helper is created on first use and kept on this provider instance for later updates.
        if (widgetHelper == null) {
            widgetHelper = new WidgetAddressNavigator();
        }

        // The position indexes the widget's address list. selectAddress may return null, which
        // sends the method to the empty layout.
        int posAddress = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = widgetHelper.selectAddress(context, posAddress, appWidgetId);

        // The device checks run in this order, so a device matching more than one gets the Note 8
        // layout first, then S8, then highlight, else the default.
        int layoutResource = R.layout.view_widget_4x3;
        if (isNote8Layout(context)) {
            layoutResource = R.layout.view_widget_4x3_note8;
        } else if (isS8Layout(context)) {
            layoutResource = R.layout.view_widget_4x3_s8;
        } else if (isHighlightLayout(context)) {
            layoutResource = R.layout.view_widget_4x3_hl;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                layoutResource);
        // The views built from the chosen layout are thrown away here and replaced by the empty
        // layout.
        if (address == null) {
            views = createEmptyViews(context, appWidgetId);
        } else {
            boolean isFetch = false;
            // keyLocation is the same id kept in WidgetStore.pendingAddressIds. The missing-data
            // branch uses it to avoid a second request for coordinates already being fetched.
            String keyLocation = WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            WeatherEntity weatherEntity = widgetHelper.loadWeather(context, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            String todayString = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + TimeFormatter.formatDate(context, System.currentTimeMillis());
            // Phone's local time until the weather data gives the location's offset
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            // 12-hour mode overwrites the 24-hour text set just above and fills the AM/PM view.
            // Without it, the hour-type view stays empty.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            views.setTextViewText(R.id.tv_widget_date, todayString);
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // This default background stays only if no weather is cached. Otherwise the icon-based
            // background replaces it.
            views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
            if (weatherEntity != null) {
                int offset = 0;
                try {
                    // The offset string is in hours and is converted to milliseconds, e.g. "5.5" →
                    // 5.5 × 3,600,000 = 19,800,000. A null or unparsable offset is logged and
                    // leaves 0.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // These writes replace the phone-local time set earlier with the time at the
                // location's offset.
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
                // Source temperatures are Fahrenheit. For Celsius, the value is rounded before
                // conversion and the result rounded again, so 71.6 is converted as 72. Daily index
                // 0 is read, so the daily list must hold at least one entry.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round((weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }
                // Clears any bitmap left on this image view from an earlier render.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder precipBuilder = new StringBuilder();
                // The result has the form "(type) NN%", where the type text comes from the
                // precipitation type.
                precipBuilder.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // The probability is a 0–1 fraction; the cast truncates, so "0.355" gives 35.
                    // A null probability counts as "0", and an unparsable one appends " 0".
                    precipBuilder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    precipBuilder.append(" 0");
                }
                precipBuilder.append("%");
                views.setTextViewText(R.id.tv_widget_chance_of_rain, precipBuilder.toString());
                // Humidity is a 0–1 fraction rounded to a percent, e.g. 0.654 → 65%.
                views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round((weatherEntity.getCurrently().getHumidity() * 100.0))) + "%");
                // 30 × 60 × 1000 = 1,800,000 ms, so data 30 minutes old or more is refreshed while
                // online. Unlike the missing-data branch, pendingAddressIds is not checked here.
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 30 * 60 * 1000) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestRefresh(context, address);
                    }
                }
                // The hourly and daily lists are bound and told to reload only when weather
                // exists.
                setRemoteAdapters(context, views, appWidgetId);
                WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
            } else {
                // The request is skipped when a fetch for these coordinates is already pending or
                // the device is offline. isFetch records that a request was just started, so the
                // spinner shows below.
                if (!WidgetStore.pendingAddressIds.contains(keyLocation) && UtilsLib.isNetworkConnect(context)) {
                    requestRefresh(context, address);
                    isFetch = true;
                }
                // Without weather, even the address name is shown as "--".
                views.setTextViewText(R.id.tv_widget_address_name, "--");
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getIconResource(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherFormatter.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_widget_temperature, "");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
                WeatherFormatter.notifyWidgetDataChanged(context, appWidgetId);
            }
            // Each button gets an action PendingIntent built for this appWidgetId. The action
            // strings must match exactly what the receiving code compares against.
            PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_NEXT");
            PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.ralretra.florenceWIDGET_REFRESH");
            PendingIntent pendingIntentHourly = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_HOURLY_NEXT");
            PendingIntent pendingIntentDaily = createActionIntent(context, appWidgetId, "com.ralretra.florence.WIDGET_DAILY_NEXT");
            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            // List rows use these as templates, so per-item fill-in intents merge into the hourly
            // or daily action.
            views.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntentHourly);
            views.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentDaily);
            // With zero or one address there is nothing to step to, so both arrows are hidden.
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
            // Runs after the refresh-state check so a request just started shows the spinner, even
            // before WidgetStore marks the widget as refreshing.
            if (isFetch) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent it = new Intent(context, SettingActivity.class);
            // PendingIntent matching compares the action but not extras. Using the widget id as
            // the action keeps one PendingIntent per widget under request code 0. Without it,
            // FLAG_UPDATE_CURRENT would let widgets overwrite each other's KEY_LOCATION_WIDGET.
            it.setAction(String.valueOf(appWidgetId));
            it.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears the existing task before SettingActivity
            // starts.
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }
        // Pushes either the filled layout or the empty one.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public int getRowCount() {
        // This layout shows three rows.
        return 3;
    }

    /**
     * Builds the no-address layout: date, a single time string (with AM/PM in 12-hour mode), the
     * default background and a tap target. The tap opens SettingActivity with the widget id as an
     * extra and, unlike the filled layout, without CLEAR_TASK.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.formatDate(context, System.currentTimeMillis())));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent it = new Intent(context, SettingActivity.class);
        it.setAction(String.valueOf(appWidgetId));
        it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }
}
