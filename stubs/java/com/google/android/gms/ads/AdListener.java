// Stand-in for Play Services' AdListener: hears how an ad request ends.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
