/*
 * A range bar over 0 to maxValue with two thumbs and an optional playing marker. toX and
 * toProgress convert between values and x positions along a track inset by the thumb radius at
 * both ends. onDraw draws a grey full track, the pink selected range with its two round thumbs,
 * and a thin white marker when playingProgress is at least 0. On touch down the nearer thumb is
 * chosen, each move sets that thumb through its setter, and up or cancel releases it. Both setters
 * clamp the thumb against the other thumb and the bounds, redraw, and call the listener, also when
 * called from code.
 */
package man.love.movie.maker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**** Slice of the music: a left and a right thumb over 0..max ms, and a playing marker ****/
public class AFPVideoSliceSeekBar extends View {

    /**
     * Which thumb the current drag moves; NON means no drag is in progress.
     */
    private static final int SELECT_THUMB_NON = 0, SELECT_THUMB_LEFT = 1, SELECT_THUMB_RIGHT = 2;
    private int maxValue = 100, leftProgress = 0, rightProgress = 100, selectedThumb = SELECT_THUMB_NON;
    /**
     * -1 means no marker; removeVideoStatusThumb returns to this state.
     */
    private int playingProgress = -1;
    /**
     * While set, touches are consumed and ignored, so the thumbs cannot be dragged.
     */
    private boolean blocked;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekBarChangeListener scl;

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    public AFPVideoSliceSeekBar(Context context) {
        this(context, null);
    }

    public AFPVideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener scl) {
        this.scl = scl;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Only redraws; the listener is not called and the thumbs keep their values.
        invalidate();
    }

    public void setLeftProgress(int progress) {
        // Keeps the value in 0..rightProgress. For example, with right at 3000, 4000 becomes 3000
        // and -20 becomes 0. The listener is told even when the value does not change.
        leftProgress = Math.max(0, Math.min(progress, rightProgress));
        notifyChanged();
    }

    public void setRightProgress(int progress) {
        // Keeps the value in leftProgress..maxValue, so the right thumb never passes the left one.
        rightProgress = Math.max(leftProgress, Math.min(progress, maxValue));
        notifyChanged();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getSelectedThumb() {
        return selectedThumb;
    }

    public void setSliceBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void videoPlayingProgress(int progress) {
        playingProgress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        playingProgress = -1;
        invalidate();
    }

    private void notifyChanged() {
        invalidate();
        if (scl != null) {
            scl.SeekBarValueChanged(leftProgress, rightProgress);
        }
    }

    private float radius() {
        // 10 dp in pixels; used for the thumb size, the track inset and the default height.
        return 10 * density;
    }

    private float toX(int progress) {
        float left = getPaddingLeft() + radius();
        // Linear mapping onto the inset track. For example, width 420, no padding, density 1 and
        // max 20000 give a track from 10 to 410, and progress 5000 maps to 10 + 400 * 5000 / 20000
        // = 110. Math.max avoids dividing by zero when max is 0.
        return left + (getWidth() - getPaddingRight() - radius() - left) * progress / Math.max(1, maxValue);
    }

    private int toProgress(float x) {
        float left = getPaddingLeft() + radius();
        float f = (x - left) / (getWidth() - getPaddingRight() - radius() - left);
        // The inverse of toX. The fraction is clamped to 0..1, so a touch past either end gives 0
        // or maxValue.
        return Math.round(Math.max(0, Math.min(1, f)) * maxValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is three radii (30 dp) unless the parent imposes a size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * radius()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.LTGRAY);
        // The grey full track is drawn first so the pink selected range lies over it.
        canvas.drawLine(toX(0), y, toX(maxValue), y, paint);
        paint.setColor(0xFFF4589A);
        canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
        canvas.drawCircle(toX(leftProgress), y, radius(), paint);
        canvas.drawCircle(toX(rightProgress), y, radius(), paint);
        if (playingProgress >= 0) {
            paint.setColor(Color.WHITE);
            // The marker is 2 density-pixels wide and as tall as a thumb.
            canvas.drawRect(toX(playingProgress) - density, y - radius(), toX(playingProgress) + density, y + radius(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blocked) {
            // Returning true still consumes the event, so it is not passed on while the bar is
            // blocked.
            return true;
        }
        int progress = toProgress(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once a thumb drag starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                // An equal distance goes to the left thumb.
                boolean leftNearer = Math.abs(event.getX() - toX(leftProgress)) <= Math.abs(event.getX() - toX(rightProgress));
                if (leftProgress == rightProgress) {
                    // When the thumbs sit on the same spot, the side of the touch decides: at or
                    // left of them picks the left thumb, right picks the right. Otherwise the pair
                    // could only be moved one way, since each setter blocks a thumb from crossing
                    // the other.
                    leftNearer = progress <= leftProgress;
                }
                selectedThumb = leftNearer ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no thumb selected changes nothing.
                if (selectedThumb == SELECT_THUMB_LEFT) {
                    setLeftProgress(progress);
                } else if (selectedThumb == SELECT_THUMB_RIGHT) {
                    setRightProgress(progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedThumb = SELECT_THUMB_NON;
                return true;
        }
        // Any other action, such as a second pointer, goes to View's default handling.
        return super.onTouchEvent(event);
    }
}
