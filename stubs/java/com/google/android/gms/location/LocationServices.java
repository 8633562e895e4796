// Stand-in for Play Services' LocationServices: API and the fused location provider, which here is
// the platform LocationManager's last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * Hands the listener the last known GPS fix, else the network one; nothing when there is
         * none. Like the real API, the fix arrives later on the calling thread's looper, not inside
         * this call.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // At most one fix, taken from the cache; the real API keeps sending fresh fixes until
            // updates are removed.
            if (fix != null) {
                final Location update = fix;
                Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
                new Handler(looper).post(() -> listener.onLocationChanged(update));
            }
        }
    }
}
