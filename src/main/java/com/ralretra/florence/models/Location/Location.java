package com.ralretra.florence.models.Location;

import java.io.Serializable;

/**
 * A point in degrees, as the geocoder writes it ({"lat": .., "lng": ..}).
 */
public class Location implements Serializable {

    /**
     * In degrees: latitude runs from −90 to 90 and longitude from −180 to 180.
     */
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
