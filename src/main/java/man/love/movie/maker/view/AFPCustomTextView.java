/*
 * A TextView that always draws in the font from the asset "RALEWAY-LIGHT_0.TTF". Every constructor
 * ends in init. The typeface is kept in a static field, so it is read from assets once and then
 * shared by every instance.
 */
package man.love.movie.maker.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class AFPCustomTextView extends TextView {

    private static Typeface typeface;

    public AFPCustomTextView(Context context) {
        super(context);
        init(context);
    }

    public AFPCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AFPCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Only the first instance pays the cost of reading the asset; later ones reuse the same
        // object.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "RALEWAY-LIGHT_0.TTF");
        }
        setTypeface(typeface);
    }
}
