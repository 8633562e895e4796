// Stand-in for Play Services' NativeContentAdView: the frame that shows a native content ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {

    private NativeContentAd nativeAd;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeContentAd nativeAd) {
        // Only stores the ad, while the real view also tracks clicks and impressions on it.
        this.nativeAd = nativeAd;
    }
}
