package com.ralretra.florence.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

/**
 * Loads the native ads shown under the weather news and makes their views. A loaded ad goes to
 * the onLoaded listener; a failed request is reported to the ad listener's onAdFailedToLoad.
 */
public class AdLoader {

    public static void loadNativeAppInstallAd(Context context, String adUnitId, NativeAppInstallAd.OnAppInstallAdLoadedListener onLoaded, AdListener adListener) {
        // Each call makes a new loader for one request; nothing is reused between calls.
        new com.google.android.gms.ads.AdLoader(context, adUnitId).loadAppInstallAd(onLoaded, adListener);
    }

    public static NativeAppInstallAdView createAppInstallAdView(Context context, NativeAppInstallAd ad) {
        // A new view per ad; views are not recycled between ads.
        NativeAppInstallAdView adView = new NativeAppInstallAdView(context);
        adView.setNativeAd(ad);
        return adView;
    }

    public static void loadNativeContentAd(Context context, String adUnitId, NativeContentAd.OnContentAdLoadedListener onLoaded, AdListener adListener) {
        new com.google.android.gms.ads.AdLoader(context, adUnitId).loadContentAd(onLoaded, adListener);
    }

    public static NativeContentAdView createContentAdView(Context context, NativeContentAd ad) {
        NativeContentAdView adView = new NativeContentAdView(context);
        adView.setNativeAd(ad);
        return adView;
    }

    /**
     * Shows the ad view as the container's only child; a view already shown elsewhere is moved.
     */
    public static void addAdView(ViewGroup container, View adView) {
        // A View can have only one parent, and adding it while it is attached elsewhere throws
        // IllegalStateException.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Drops any earlier ad so the container holds only this one, including when the view was
        // already in this container.
        container.removeAllViews();
        container.addView(adView);
    }
}
