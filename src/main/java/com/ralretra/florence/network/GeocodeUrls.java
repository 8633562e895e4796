/*
 * Builds the reverse geocoder URL for a point, latitude before longitude, both as Java's default
 * double text.
 */
package com.ralretra.florence.network;

import com.ralretra.florence.AppConfig;

/**
 * Addresses of the reverse geocoder.
 */
public class GeocodeUrls {

    public static String getAddressUrl(double lat, double lng) {
        return AppConfig.geocodeBaseUrl + "/geocode?latlng=" + lat + "," + lng;
    }
}
