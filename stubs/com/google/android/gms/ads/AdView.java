// Stand-in for Google Mobile Ads' banner AdView (Play services, not on Maven Central):
// an empty FrameLayout for layouts; no ad service here, so it never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
