package com.ralretra.florence.utils;

import android.content.Context;

import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.GeoPlace;

/**
 * Offline cache of place names, keyed by the coordinates' text as the callers format it
 * (DecimalFormat "#.####").
 */
public class GeoPlaceStore {

    private static final String KEY_GEO_PLACE = "KEY_GEO_PLACE_";

    public static void savePlace(Context context, GeoPlace place) {
        // The place's latitude and longitude text must match what lookups pass, or find misses it:
        // "45.5017" and "45.50170" are different keys.
        PreferenceHelper.saveObjectSPR(place, key(place.latitude, place.longitude), context);
    }

    /** Null when no place was saved for these coordinates. */
    public static GeoPlace find(Context context, String lat, String lng) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(key(lat, lng), GeoPlace.class, context);
    }

    private static String key(String lat, String lng) {
        // e.g. "45.5017" and "-73.5673" give KEY_GEO_PLACE_45.5017,-73.5673.
        return KEY_GEO_PLACE + lat + "," + lng;
    }
}
