// Stand-in for Play Services' NativeContentAdView: the frame that shows a native content ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {

    private g nativeAd;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setNativeAd(g nativeAd) {
        this.nativeAd = nativeAd;
    }
}
