/*
 * Draws a track, a filled part up to a thumb, and a bubble above the thumb showing the
 * whole-number value. Down and move events map the finger's x across the track to a value, redraw,
 * and report that value; release and cancel report it again. The same whole number is passed as
 * both the int and the float.
 */
package man.love.movie.maker.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**** Seek bar of whole seconds (1..10) with its value shown in a bubble over the thumb ****/
public class AFPBubbleSeekBar extends View {

    private static final int MIN = 1, MAX = 10;
    /**
     * Starts at 2 and has no setter, so only touch changes it.
     */
    private int progress = 2;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangedListener listener;

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void getProgressOnActionUp(int progress, float progressFloat);

        void getProgressOnFinally(int progress, float progressFloat);
    }

    public AFPBubbleSeekBar(Context context) {
        this(context, null);
    }

    public AFPBubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return 10 * density;
    }

    /**
     * The track ends sit one thumb radius inside the padding, so the thumb circle is never
     * clipped.
     */
    private float left() {
        return getPaddingLeft() + radius();
    }

    private float right() {
        return getWidth() - getPaddingRight() - radius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view asks for a height of 72 dp unless the parent forces another size, which leaves
        // room for the bubble above the track.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (72 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - 2 * radius();
        // The thumb x is linear in the value: with left 30 and right 330, value 4 sits at 30 +
        // 300*3/9 = 130.
        float x = left() + (right() - left()) * (progress - MIN) / (MAX - MIN);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left(), y, right(), y, paint);
        paint.setColor(0xFFF4589A);
        canvas.drawLine(left(), y, x, y, paint);
        canvas.drawCircle(x, y, radius(), paint);
        // The bubble center is three radii above the track, and the bubble's radius is 1.5 thumb
        // radii.
        float by = y - 3 * radius();
        canvas.drawCircle(x, by, 1.5f * radius(), paint);
        paint.setColor(Color.WHITE);
        // Moving the baseline by half of ascent plus descent centers the digits vertically in the
        // bubble.
        canvas.drawText(String.valueOf(progress), x, by - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent from taking over a horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The finger position becomes a fraction of the track, clamped to 0..1 so touches
                // past either end give the end value. x at 130 on the track above gives f = 1/3,
                // and round(3) yields 4.
                float f = Math.max(0, Math.min(1, (event.getX() - left()) / (right() - left())));
                progress = MIN + Math.round(f * (MAX - MIN));
                invalidate();
                if (listener != null) {
                    // Fires on every down and move, even when the value has not changed.
                    listener.onProgressChanged(progress, progress);
                    listener.getProgressOnFinally(progress, progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // Release and cancel report the last value, so getProgressOnFinally fires on
                    // every handled event.
                    listener.getProgressOnActionUp(progress, progress);
                    listener.getProgressOnFinally(progress, progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
