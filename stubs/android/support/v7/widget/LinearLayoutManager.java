// Stand-in for the Android support library's LinearLayoutManager (not on Maven Central): one column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    // Every row is laid out here, so no extra space is ever asked for; subclasses may still override it.
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return 0;
    }
}
