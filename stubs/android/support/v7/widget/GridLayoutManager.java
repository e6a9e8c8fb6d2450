// Stand-in for the Android support library's GridLayoutManager (not on Maven Central): spanCount columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // No check here; the library throws for a span count below 1.
        spans = spanCount;
    }

    // This stand-in draws no scrollbar, so there is nothing to smooth.
    public void setSmoothScrollbarEnabled(boolean enabled) {
    }
}
