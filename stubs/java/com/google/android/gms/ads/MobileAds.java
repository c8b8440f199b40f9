// Stand-in for Google Mobile Ads (not served): com.google.android.gms.ads.MobileAds; loads need no set-up here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty, whereas the library starts the ads SDK here.
     */
    public static void initialize(Context context) {
    }
}
