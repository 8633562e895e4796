// Stand-in for Play Services' LocationRequest (com.google.android.gms.location): the settings of a
// request for fixes, under their mangled setter names.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private long fastestInterval;
    private int numUpdates = Integer.MAX_VALUE;

    /** create() */
    public static LocationRequest a() {
        return new LocationRequest();
    }

    /** setPriority(int) */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** setInterval(long) */
    public LocationRequest a(long millis) {
        this.interval = millis;
        return this;
    }

    /** setFastestInterval(long) */
    public LocationRequest b(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** setNumUpdates(int) */
    public LocationRequest b(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
