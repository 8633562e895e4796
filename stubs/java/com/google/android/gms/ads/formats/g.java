// Stand-in for Play Services' NativeContentAd (com.google.android.gms.ads.formats.g) and its
// OnContentAdLoadedListener (a_2). The stand-in ad service has none to give.
package com.google.android.gms.ads.formats;

public abstract class g {

    /** OnContentAdLoadedListener */
    public interface a_2 {

        /** onContentAdLoaded(NativeContentAd) */
        void a(g ad);
    }
}
