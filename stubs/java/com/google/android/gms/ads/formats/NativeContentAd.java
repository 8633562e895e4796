// Stand-in for Play Services' NativeContentAd and its OnContentAdLoadedListener. The stand-in ad
// service has none to give.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {

    public interface OnContentAdLoadedListener {

        void onContentAdLoaded(NativeContentAd ad);
    }
}
