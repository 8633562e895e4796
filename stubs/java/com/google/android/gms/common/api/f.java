// Stand-in for Play Services' GoogleApiClient (com.google.android.gms.common.api.f) with its Builder
// (a_2), ConnectionCallbacks (b_2) and OnConnectionFailedListener (c): a client of the stand-in
// location service on this device, which connects at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class f {

    private final Context context;
    private final List<b_2> callbacks;
    private boolean connected;

    f(Context context, List<b_2> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    /** connect(): reports onConnected to every ConnectionCallbacks. */
    public void b() {
        connected = true;
        for (b_2 callback : new ArrayList<>(callbacks)) {
            callback.a((Bundle) null);
        }
    }

    /** disconnect() */
    public void c() {
        connected = false;
    }

    /** isConnected() */
    public boolean d() {
        return connected;
    }

    /** GoogleApiClient.Builder */
    public static class a_2 {

        private final Context context;
        private final List<b_2> callbacks = new ArrayList<>();
        private final List<com.google.android.gms.common.api.a_2> apis = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks */
        public a_2 a(b_2 callback) {
            callbacks.add(callback);
            return this;
        }

        /** addOnConnectionFailedListener: the stand-in never fails to connect, so it is never called. */
        public a_2 a(c listener) {
            return this;
        }

        /** addApi */
        public a_2 a(com.google.android.gms.common.api.a_2 api) {
            apis.add(api);
            return this;
        }

        /** build() */
        public f b() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new f(context, callbacks);
        }
    }

    /** ConnectionCallbacks */
    public interface b_2 {

        /** onConnected(Bundle) */
        void a(Bundle connectionHint);

        /** onConnectionSuspended(int) */
        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {

        /** onConnectionFailed(ConnectionResult) */
        void a(com.google.android.gms.common.a_2 result);
    }
}
