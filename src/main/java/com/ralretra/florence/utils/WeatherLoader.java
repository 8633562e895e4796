package com.ralretra.florence.utils;

import android.content.Context;

import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;

import java.util.List;

/**
 * The weather the lock screen's pages show: the cached weather of the first address (the current
 * location, else the first saved place), which the lock screen also refreshes.
 */
public class WeatherLoader {

    private final Context context;

    public WeatherLoader(Context context) {
        this.context = context;
    }

    /** Null when there is no address with coordinates or no weather cached for it. */
    public WeatherEntity loadWeather() {
        // Only the first address is used; later places are never read here.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        // If the list is empty or the first entry has no geometry or location, nothing is shown,
        // and later entries are not tried.
        if (addressList.isEmpty() || addressList.get(0).getGeometry() == null
                || addressList.get(0).getGeometry().getLocation() == null) {
            return null;
        }
        com.ralretra.florence.models.Location.Location location =
                addressList.get(0).getGeometry().getLocation();
        // Reads the cache only; no fetch is started here.
        return ApplicationModules.getInstants().getWeatherData(context, location.getLat(),
                location.getLng());
    }
}
