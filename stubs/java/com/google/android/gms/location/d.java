// Stand-in for Play Services' LocationListener (com.google.android.gms.location.d).
package com.google.android.gms.location;

import android.location.Location;

public interface d {

    /** onLocationChanged(Location) */
    void a(Location location);
}
