// Stand-in for Google Mobile Ads' InterstitialAd (Play services, not on Maven Central):
// no ad service here, so an ad is never loaded and never shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
