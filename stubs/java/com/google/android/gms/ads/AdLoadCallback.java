// Stand-in for Google Mobile Ads (not served): com.google.android.gms.ads.AdLoadCallback, the base of the load callbacks.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    /**
     * The library also has onAdFailedToLoad; no failure can be reported here.
     */
    public void onAdLoaded(AdT ad) {
    }
}
