package com.ralretra.florence.models.Location;

import java.io.Serializable;

/**
 * The position of an Address ({"location": {"lat": .., "lng": ..}}).
 */
public class Geometry implements Serializable {

    /**
     * Null when the JSON has no "location" key.
     */
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
