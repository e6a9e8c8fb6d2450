/*
 * An ImageButton that draws its content description as text centred over its image.
 * setImageResource keeps that text matching the play or pause drawable. onDraw lets the
 * ImageButton draw first, then measures the word and shrinks the text when it would be wider than
 * the image as displayed.
 */
package man.love.movie.maker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sytevik.christmasvideoshowvideomaker.R;

/** An image button that shows its word, the content description, on its image, in android:textColor. */
public class AFPLabelImageButton extends ImageButton {

    /**
     * The colour is set once in the constructor; the size is reset on every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AFPLabelImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a single-attribute array, index 0 is textColor, and black is used when the layout
        // does not set it.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        paint.setColor(a.getColor(0, Color.BLACK));
        // A TypedArray must be recycled once it has been read.
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The play button's word follows its image. */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Any other resource keeps whatever description it already had.
        if (resId == R.drawable.afpadd_music_play) {
            setContentDescription(getResources().getString(R.string.word_play));
        } else if (resId == R.drawable.afpadd_music_pause) {
            setContentDescription(getResources().getString(R.string.word_pause));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no description only the image is drawn.
        if (getContentDescription() == null) {
            return;
        }
        String word = getContentDescription().toString();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int width = contentWidth;
        Drawable image = getDrawable();
        // Drawables with no intrinsic width, such as plain colours, give no size to measure, so
        // only the padded width limits the text.
        if (image != null && image.getIntrinsicWidth() > 0) {
            RectF shown = new RectF(image.getBounds());
            // The image matrix maps the drawable's bounds to where it is actually drawn after
            // scaling, so the text fits the visible picture, not the whole button.
            getImageMatrix().mapRect(shown);
            width = Math.min(width, (int) shown.width());
        }
        // Reset to 12 sp on each draw because the shrink below changes the paint's size, and it
        // would otherwise keep getting smaller.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        float wordWidth = paint.measureText(word);
        if (wordWidth > width - 4) {
            // Scales the size so the word fits 4 px inside the width. For example, with width 100
            // and a word measuring 192 px at size 36, the new size is 36 * 96 / 192 = 18.
            paint.setTextSize(paint.getTextSize() * (width - 4) / wordWidth);
        }
        // With CENTER alignment x is the midpoint of the padded area.
        float x = getPaddingLeft() + contentWidth / 2f;
        // ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down and centres the glyphs. For example, ascent -30 and descent 8 put the baseline 11
        // px below the centre.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f
                - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(word, x, y, paint);
    }
}
