/*
 * Static helpers that gate the weather news dialog using stored preferences. They keep an enable
 * flag that defaults to true, the date string of the last display, and a counter that decides
 * whether the turn-off hint appears. They also register and unregister a screen on/off receiver,
 * kept in a static field.
 */
package com.ralretra.florence.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Event;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsSettings {
    // Kept so that the registered instance can be unregistered later
    private static ScreenStateReceiver screenStateReceiver;

    /**
     * The dialog may show only if it is enabled, the current hour is 5 or later, and the stored
     * date differs from today's dd/MM/yyyy string. At 04:59 the hour "04" parses to 4, so the
     * result is false.
     */
    public static boolean shouldShowWeatherNews(Context mContext) {
        return SharedPreference.getBoolean(mContext, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true)
                && Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH")) >= 5
                && !SharedPreference.getString(mContext, "com.utilityFLAG_SHOW_WEATHER_NEWS", "").equals(UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    public static void markWeatherNewsShownToday(Context mContext) {
        SharedPreference.setString(mContext, "com.utilityFLAG_SHOW_WEATHER_NEWS", UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    public static void setWeatherNewsEnabled(Context mContext, boolean isEnable) {
        SharedPreference.setBoolean(mContext, "com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnable);
        // Posts an event so that subscribers can react to the new enable state.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static void incrementTurnOffCount(Context mContext) {
        // The counter keeps growing with each show, while canShowTurnOffDescription only checks
        // whether it is below 2.
        PreferenceHelper.setInt(mContext, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", PreferenceHelper.getInt(mContext, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) + 1);
    }

    public static boolean canShowTurnOffDescription(Context mContext) {
        return (PreferenceHelper.getInt(mContext, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 2);
    }

    public static boolean isWeatherNewsEnabled(Context mContext) {
        return SharedPreference.getBoolean(mContext, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }

    /**
     * Screen on/off broadcasts are delivered only to receivers registered at runtime like this
     * one. A second call replaces the stored instance, so unregisterScreenStateReceiver can only
     * remove the latest registration.
     */
    public static void registerScreenStateReceiver(Context mContext) {
        try {
            // Receives ACTION_SCREEN_ON and ACTION_SCREEN_OFF events
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateReceiver = new ScreenStateReceiver();
            mContext.registerReceiver(screenStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void unregisterScreenStateReceiver(Context mContext) {
        try {
            if (screenStateReceiver != null) {
                mContext.unregisterReceiver(screenStateReceiver);
                // Clearing the field makes any further unregister call do nothing until the next
                // registration.
                screenStateReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
