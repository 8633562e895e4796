/*
 * Static wrappers around one private SharedPreferences file named by PREF_NAME; each getter passes
 * its own default and each setter writes with apply(), which changes the in-memory values at once
 * and saves to disk in the background. Objects go through a new Gson per call, serialized on save
 * and rebuilt as whatever Type the caller passes on read.
 */
package com.ralretra.florence.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's own preference store. Objects are kept as Gson JSON; an absent key reads as
 * false, 0, "" or null.
 */
public class PreferenceHelper {

    private static final String PREF_NAME = "com.ralretra.florence.PREFERENCES";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_LOCK_SCREEN_ENABLE = "KEY_LOCK_SCREEN_ENABLE";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Defaults to 0; getInt below lets the caller choose the default, and saveIntSPR and setInt
     * write the same way with their arguments in a different order.
     */
    public static int getIntSPR(String key, Context context) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringKey(String key, Context context) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveStringKey(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getPreferences(context).getString(key, null);
        // Null only when the key is absent; an object saved as null is kept as the JSON text
        // "null", which Gson reads back as null.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        getPreferences(context).edit().putString(key, new Gson().toJson(value)).apply();
    }

    public static String getRadarType(Context context) {
        return getPreferences(context).getString(KEY_RADAR_TYPE, "");
    }

    public static void setRadarType(Context context, String type) {
        getPreferences(context).edit().putString(KEY_RADAR_TYPE, type).apply();
    }

    /**
     * Same default of false as getBooleanSPR.
     */
    public static boolean isLockScreenEnable(Context context) {
        return getPreferences(context).getBoolean(KEY_LOCK_SCREEN_ENABLE, false);
    }

    public static void setLockScreenEnable(Context context, boolean enable) {
        getPreferences(context).edit().putBoolean(KEY_LOCK_SCREEN_ENABLE, enable).apply();
    }
}
