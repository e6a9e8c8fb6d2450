// Stand-in for the Android support library's CardView (not on Maven Central): a plain FrameLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    /**
     * Ignores card attributes, unlike the library, which draws rounded corners and shadow.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
