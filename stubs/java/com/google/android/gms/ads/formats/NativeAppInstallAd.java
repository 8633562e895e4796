// Stand-in for Play Services' NativeAppInstallAd and its OnAppInstallAdLoadedListener. The stand-in
// ad service has none to give.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {

    public interface OnAppInstallAdLoadedListener {

        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
