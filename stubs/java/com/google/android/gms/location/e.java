// Stand-in for Play Services' LocationServices (com.google.android.gms.location.e): API (a) and the
// fused location provider (b), which here is the platform LocationManager's last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.f;

public class e {

    /** LocationServices.API */
    public static final com.google.android.gms.common.api.a_2 a = new com.google.android.gms.common.api.a_2();

    /** LocationServices.FusedLocationApi */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * requestLocationUpdates(GoogleApiClient, LocationRequest, LocationListener): hands the
         * listener the last known GPS fix, else the network one; nothing when there is none. Like
         * the real API, the fix arrives later on the calling thread's looper, not inside this call.
         */
        public void a(f client, LocationRequest request, d listener) {
            if (!client.d()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (fix != null) {
                final Location update = fix;
                Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
                new Handler(looper).post(() -> listener.a(update));
            }
        }
    }
}
