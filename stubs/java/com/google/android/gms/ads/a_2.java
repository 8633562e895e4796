// Stand-in for Play Services' AdListener (com.google.android.gms.ads.a_2): hears how an ad request ends.
package com.google.android.gms.ads;

public abstract class a_2 {

    /** onAdFailedToLoad(int errorCode) */
    public void a(int errorCode) {
    }
}
