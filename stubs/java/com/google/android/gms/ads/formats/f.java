// Stand-in for Play Services' NativeAppInstallAd (com.google.android.gms.ads.formats.f) and its
// OnAppInstallAdLoadedListener (a_2). The stand-in ad service has none to give.
package com.google.android.gms.ads.formats;

public abstract class f {

    /** OnAppInstallAdLoadedListener */
    public interface a_2 {

        /** onAppInstallAdLoaded(NativeAppInstallAd) */
        void a(f ad);
    }
}
