// Stand-in for Google Mobile Ads (not served): com.google.android.gms.ads.AdView, a banner; nothing is ever shown in it.
package com.google.android.gms.ads;

/**
 * Unlike the library's AdView, which is a ViewGroup, this class is no View.
 */
public class AdView {
    public void destroy() {
    }
}
