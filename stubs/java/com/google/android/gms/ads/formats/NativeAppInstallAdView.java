// Stand-in for Play Services' NativeAppInstallAdView: the frame that shows a native app install ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {

    private NativeAppInstallAd nativeAd;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAppInstallAd nativeAd) {
        // Only stores the ad, while the real view also tracks clicks and impressions on it.
        this.nativeAd = nativeAd;
    }
}
