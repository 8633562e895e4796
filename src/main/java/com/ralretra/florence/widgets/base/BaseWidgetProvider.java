package com.ralretra.florence.widgets.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.ralretra.florence.R;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.network.RequestType;
import com.ralretra.florence.network.ServiceCallback;
import com.ralretra.florence.network.WeatherRequest;
import com.ralretra.florence.utils.JsonParser;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.widgets.WidgetAddressNavigator;
import com.ralretra.florence.widgets.WidgetStore;
import com.ralretra.florence.widgets.transparent.TransparentWidgetService;

import java.util.ArrayList;
import java.util.List;

/**
 * What the ten widget providers share: the display settings read on each update, the widget's
 * buttons (next/previous place, refresh, next page of a list), the weather fetch for a place and
 * the list adapters.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    // The first three have no dot before WIDGET: the providers spell them so.
    public static final String ACTION_NEXT = "com.ralretra.florenceWIDGET_NEXT";
    public static final String ACTION_PREVIOUS = "com.ralretra.florenceWIDGET_PREVIOUS";
    public static final String ACTION_REFRESH = "com.ralretra.florenceWIDGET_REFRESH";
    public static final String ACTION_HOURLY_NEXT = "com.ralretra.florence.WIDGET_HOURLY_NEXT";
    public static final String ACTION_DAILY_NEXT = "com.ralretra.florence.WIDGET_DAILY_NEXT";

    /**
     * Created on first use in onReceive.
     */
    protected WidgetAddressNavigator widgetHelper;
    /** "12h" or "24h". */
    protected String timeFormat = "24h";
    /** "C" or "F". */
    protected String temperatureUnit = "C";
    /**
     * The number of saved places, read anew in each onUpdate.
     */
    protected int addressCount;

    public abstract int getRowCount();

    /**
     * Draws one widget. onUpdate calls it only after timeFormat, temperatureUnit and addressCount
     * are read, so it may use them.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Read once before the loop, so every widget in this update uses the same settings.
        timeFormat = WeatherFormatter.isTwelveHourFormat(context) ? "12h" : "24h";
        temperatureUnit = WeatherFormatter.isFahrenheit(context) ? "F" : "C";
        addressCount = ApplicationModules.getAddressList(context).size();
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Super first. It turns the system's widget broadcasts into onUpdate and the other
        // callbacks; only this app's own actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Only broadcasts that name a single widget go on. The system's update broadcast carries a
        // list of ids, so it ends here; any other action falls through to default.
        if (action == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }
        if (widgetHelper == null) {
            widgetHelper = new WidgetAddressNavigator();
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        switch (action) {
            case ACTION_NEXT:
                // the navigator updates every widget once the place changed
                widgetHelper.nextAddress(context, appWidgetId);
                break;
            case ACTION_PREVIOUS:
                widgetHelper.previousAddress(context, appWidgetId);
                break;
            case ACTION_REFRESH:
                // The widget's stored position picks its place. With no place nothing is fetched,
                // but the widget is still redrawn.
                Address address = widgetHelper.selectAddress(context,
                        WidgetStore.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
                if (address != null) {
                    requestRefresh(context, address);
                }
                // shows the spinner until the answer is in
                onUpdate(context, appWidgetManager, new int[]{appWidgetId});
                break;
            case ACTION_HOURLY_NEXT:
            case ACTION_DAILY_NEXT:
                // the list's factory turns one page on when it reloads with this key present
                WidgetStore.weatherRequestKeys.add(String.valueOf(appWidgetId));
                // The key is added before the notify so the factory sees it when it reloads. Only
                // the list whose button was pressed reloads.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
                        ACTION_HOURLY_NEXT.equals(action) ? R.id.widget_hourly_list : R.id.widget_daily_list);
                break;
            default:
                break;
        }
    }

    /**
     * A broadcast of action to this provider for one widget; the request code (the widget id) and
     * the action keep each widget's buttons apart.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Pending intents differ only by request code and intent, not by extras.
        // FLAG_UPDATE_CURRENT keeps one per widget and action, holding the latest extras.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fetches the weather of address: while the answer is out the place is pending and this
     * provider's widgets that show it are refreshing. A good answer is saved and every widget
     * updated; after a failure the marks are only cleared.
     */
    protected void requestRefresh(final Context context, final Address address) {
        final double lat = address.getGeometry().getLocation().getLat();
        final double lng = address.getGeometry().getLocation().getLng();
        // The same id keys the pending set and each widget's place in WidgetStore.
        final String addressId = WeatherFormatter.buildAddressId(lat, lng);
        final List<Integer> refreshingIds = new ArrayList<>();
        // Only this provider's widgets are marked here; finish also reaches widgets of the other
        // providers.
        for (int appWidgetId : AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, getClass()))) {
            if (addressId.equals(WidgetStore.getWidgetAddressId(context, appWidgetId))) {
                // Marked before the pending check, so these widgets are marked even when a fetch
                // for this place is already out.
                WidgetStore.setAddressId(appWidgetId, addressId);
                refreshingIds.add(appWidgetId);
            }
        }
        // At most one fetch per place at a time. A second press only adds its marks and leaves the
        // rest to the fetch already out.
        if (WidgetStore.pendingAddressIds.contains(addressId)) {
            return;
        }
        // Added before the request goes out; finish removes it after both success and failure.
        WidgetStore.pendingAddressIds.add(addressId);
        new WeatherRequest(RequestType.WEATHER_REQUEST, new ServiceCallback() {
            @Override
            public void onSuccess(RequestType requestType, String response, String message) {
                // An answer that does not parse saves nothing, but it still clears the marks and
                // updates the widgets.
                WeatherEntity weatherEntity = JsonParser.fromJson(response, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(context, lat, lng, weatherEntity);
                }
                // Marks are cleared before the update, so the widgets are redrawn with no place
                // still pending.
                finish(false);
                WeatherFormatter.onWeatherDataUpdated(context);
            }

            @Override
            public void onFailure(RequestType requestType, int responseCode, String message) {
                finish(true);
            }

            /**
             * Clears the marks, also of other providers' widgets on this place. After a failure
             * they are not redrawn (a widget without weather would ask again at once): they only
             * get their refresh button back.
             */
            private void finish(boolean failed) {
                WidgetStore.pendingAddressIds.remove(addressId);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                for (AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()) {
                    // Providers of other apps are skipped.
                    if (!context.getPackageName().equals(info.provider.getPackageName())) {
                        continue;
                    }
                    // also the widgets that turned to this place while the answer was out
                    for (int appWidgetId : appWidgetManager.getAppWidgetIds(info.provider)) {
                        // && binds tighter than ||, so this reads as A || (B && C). Widgets marked
                        // in this call always match; any other widget matches only if it is
                        // refreshing and shows this same place.
                        if (refreshingIds.contains(appWidgetId) || WidgetStore.isRefreshing(appWidgetId)
                                && addressId.equals(WidgetStore.getWidgetAddressId(context, appWidgetId))) {
                            WeatherFormatter.clearWidgetPending(context, appWidgetId);
                            if (failed) {
                                // A partial update touches only the two refresh icons and leaves
                                // the rest of the widget as it was.
                                RemoteViews views = new RemoteViews(context.getPackageName(), info.initialLayout);
                                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
                                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                            }
                        }
                    }
                }
            }
        }).requestWeather(lat, lng, 0L);
    }

    /**
     * Binds the layout's lists (those it has) to the one list service, each with its own factory.
     */
    protected void setRemoteAdapters(Context context, RemoteViews views, int appWidgetId) {
        views.setRemoteAdapter(R.id.widget_hourly_list,
                TransparentWidgetService.createIntent(context, appWidgetId, R.id.widget_hourly_list));
        views.setRemoteAdapter(R.id.widget_daily_list,
                TransparentWidgetService.createIntent(context, appWidgetId, R.id.widget_daily_list));
    }

    protected boolean isNote8Layout(Context context) {
        // The layout is chosen by the model number prefix alone.
        return Build.MODEL != null && Build.MODEL.startsWith("SM-N950");
    }

    protected boolean isS8Layout(Context context) {
        return Build.MODEL != null && Build.MODEL.startsWith("SM-G95");
    }

    protected boolean isHighlightLayout(Context context) {
        return WidgetStore.isLargeResolution(context);
    }
}
