// Stand-in for Play Services' AdLoader (com.google.android.gms.ads.AdLoader), the ad service: this
// one has no ads, so every request ends in "no fill", posted on the main looper as a real answer is.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    /** AdRequest.ERROR_CODE_NO_FILL */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Both arguments are ignored, where the real loader would ask the ad service for this unit.
     */
    public AdLoader(Context context, String adUnitId) {
    }

    /** Asks for a native app install ad; onLoaded would get it, adListener hears the failure. */
    public void loadAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener onLoaded, AdListener adListener) {
        answerNoFill(adListener);
    }

    /** Asks for a native content ad; onLoaded would get it, adListener hears the failure. */
    public void loadContentAd(NativeContentAd.OnContentAdLoadedListener onLoaded, AdListener adListener) {
        answerNoFill(adListener);
    }

    private void answerNoFill(final AdListener adListener) {
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
    }
}
