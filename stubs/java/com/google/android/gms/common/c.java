// Stand-in for Play Services' GoogleApiAvailability (com.google.android.gms.common.c): on this device
// the stand-in location service is always there.
package com.google.android.gms.common;

import android.content.Context;

public class c {

    /** ConnectionResult.SUCCESS */
    private static final int SUCCESS = 0;
    private static final c INSTANCE = new c();

    /** getInstance() */
    public static c a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable(Context) */
    public int a(Context context) {
        return SUCCESS;
    }
}
