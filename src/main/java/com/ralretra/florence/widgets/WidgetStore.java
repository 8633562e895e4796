/*
 * Keeps per-widget state in two places. The persisted address choice is one JSON object under a
 * single shared-preference key, mapping each widget id to an address id and index. Static
 * in-memory maps and lists track which widgets and addresses have refreshes in progress and last
 * only as long as the process.
 */
package com.ralretra.florence.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStore {
    private static final String KEY_WIDGET_APP_IDS = "com.ralretra.florence.WIDGET_APP_IDS";
    private static final String KEY_ADDRESS_ID = "address_id";
    private static final String KEY_ADDRESS_POSITION = "address_position";
    private static final String LARGE_RESOLUTION = "com.ralretra.florenceLARGE_RESOLUTION";

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address id being refreshed; an empty string means idle, which is
     * what isRefreshing tests.
     */
    private static Map<Integer, String> addressIdByWidget = new HashMap<>();
    /**
     * Address ids with a fetch outstanding; the 5x3 provider checks this before requesting
     * another.
     */
    public static List<String> pendingAddressIds = new ArrayList<>();
    public static List<String> fetchedAddressIds = new ArrayList<>();
    public static List<String> weatherRequestKeys = new ArrayList<>();

    public static boolean isRefreshing(int appWidgetId) {
        return addressIdByWidget.containsKey(appWidgetId) && !addressIdByWidget.get(appWidgetId).isEmpty();
    }

    /**
     * Blanks only the first widget found with this id, because the loop breaks after one match.
     */
    public static void clearAddress(String addressId) {
        for (int key : addressIdByWidget.keySet()) {
            if (addressIdByWidget.get(key).equals(addressId)) {
                addressIdByWidget.put(key, "");
                break;
            }
        }
    }

    public static void setAddressId(int appWidgetId, String addressId) {
        addressIdByWidget.put(appWidgetId, addressId);
    }

    /**
     * Read-modify-write of the whole JSON, e.g. {"12":{"address_id":"…","address_position":1}},
     * which replaces this widget's entry and keeps the others. Any error leaves the stored value
     * unchanged, with nothing logged.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String id, int position) {
        try {
            String json = SharedPreference.getString(context, KEY_WIDGET_APP_IDS, "");
            if (json.isEmpty()) {
                json = "{}";
            }
            JSONObject jsonObject = new JSONObject(json);
            JSONObject item = new JSONObject();
            item.put(KEY_ADDRESS_ID, id);
            item.put(KEY_ADDRESS_POSITION, position);
            jsonObject.put(String.valueOf(appWidgetId), item);
            SharedPreference.setString(context, KEY_WIDGET_APP_IDS, jsonObject.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Returns "" when the widget has no entry, because getJSONObject throws and the exception is
     * only logged.
     */
    public static String getWidgetAddressId(Context context, int appWidgetId) {
        String id = "";
        try {
            String json = SharedPreference.getString(context, KEY_WIDGET_APP_IDS, "");
            if (json.isEmpty()) {
                json = "{}";
            }
            JSONObject jsonObject = new JSONObject(json);
            JSONObject item = jsonObject.getJSONObject(String.valueOf(appWidgetId));
            id = item.getString(KEY_ADDRESS_ID);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return id;
    }

    /**
     * Returns -1 when the widget has no entry or the JSON cannot be parsed; callers treat this as
     * unset.
     */
    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        int position = -1;
        try {
            String json = SharedPreference.getString(context, KEY_WIDGET_APP_IDS, "");
            if (json.isEmpty()) {
                json = "{}";
            }
            JSONObject jsonObject = new JSONObject(json);
            JSONObject item = jsonObject.getJSONObject(String.valueOf(appWidgetId));
            position = item.getInt(KEY_ADDRESS_POSITION);
        } catch (Exception ex) {
        }
        return position;
    }

    public static void setLargeResolution(Context context, boolean largeResolution) {
        SharedPreference.setBoolean(context, LARGE_RESOLUTION, largeResolution);
    }

    public static boolean isLargeResolution(Context context) {
        // Defaults to false until setLargeResolution has stored a value.
        return SharedPreference.getBoolean(context, LARGE_RESOLUTION, false);
    }
}
