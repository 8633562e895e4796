package com.ralretra.florence.database;

import android.content.Context;

import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses weather is shown for, and the last weather fetched for each place.
 */
public class ApplicationModules {

    /**
     * Followed by "lat,lng" in weatherKey.
     */
    private static final String KEY_WEATHER_DATA = "KEY_WEATHER_DATA_";
    private static ApplicationModules instance;

    /**
     * Lazily created, and synchronized so all threads get the one instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current location first (marked isCurrentAddress) when that setting is on and a location
     * was detected, then the saved places. Never null.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    Address.class, context);
            if (current != null) {
                // Set on the copy just read only; the stored address keeps its own value.
                current.isCurrentAddress = true;
                list.add(current);
            }
        }
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    /**
     * Coordinates may be given as double, Double or their String.valueOf text: each gives the
     * same key.
     */
    public WeatherEntity getWeatherData(Context context, Object lat, Object lng) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR(weatherKey(lat, lng),
                WeatherEntity.class, context);
    }

    /** Also kept as the latest weather (KEY_ADD_DATABASE_WEATHER), which the lock screen shows first. */
    public void saveWeatherData(Context context, Object lat, Object lng, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, weatherKey(lat, lng), context);
        // Stored twice, so the latest weather is whichever place was saved last.
        PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", context);
    }

    private static String weatherKey(Object lat, Object lng) {
        // (10.5, 106.7) as double or Double gives KEY_WEATHER_DATA_10.5,106.7, but the String
        // "10.50" would give another key.
        return KEY_WEATHER_DATA + String.valueOf(lat) + "," + String.valueOf(lng);
    }
}
