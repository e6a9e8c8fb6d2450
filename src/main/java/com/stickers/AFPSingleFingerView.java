/*
 * A sticker view that draws one drawable stretched to its own size. A single finger moves it; if
 * the push frame is shown and the touch starts at the bottom right corner, the finger instead
 * scales and turns it about its center. Every gesture saves its start state on ACTION_DOWN and
 * computes each move from that start, not from the previous move, so rounding does not add up.
 * Size is kept in the layout params, position in the x and y translation, and the turn in the view
 * rotation, and the image getters read these back.
 */
package com.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**** A sticker on the preview: one finger drags it, the push handle at its corner turns and scales it ****/
public class AFPSingleFingerView extends View {

    private Drawable drawable;
    private boolean pushShown;
    private boolean pushing;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These hold gesture start values: the raw screen touch point and the view position, plus, for
     * a push, the rotation, the center on screen, and the finger's distance and angle from that
     * center.
     */
    private float downRawX, downRawY, downX, downY, downRotation, downDist, downAngle, centerX, centerY;
    private int downWidth, downHeight;

    public AFPSingleFingerView(Context context) {
        this(context, null);
    }

    public AFPSingleFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
    }

    /**
     * The view must already have layout params and a parent. It sizes itself to the drawable's
     * intrinsic size and centers in the parent; a 200x100 drawable in a 1080x1920 parent gets x
     * 440 and y 910.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = w;
        lp.height = h;
        setLayoutParams(lp);
        View parent = (View) getParent();
        setX((parent.getWidth() - w) / 2f);
        setY((parent.getHeight() - h) / 2f);
        invalidate();
    }

    public Drawable getBitmapDrawable() {
        return drawable;
    }

    public float getImageX() {
        return getX();
    }

    public float getImageY() {
        return getY();
    }

    public int getImageWidth() {
        return getLayoutParams().width;
    }

    public int getImageHeight() {
        return getLayoutParams().height;
    }

    public void showPushView() {
        pushShown = true;
        invalidate();
    }

    public void hidePushView() {
        pushShown = false;
        invalidate();
    }

    /**
     * The corner handle radius is 12 dp, in pixels.
     */
    private float handle() {
        return 12 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
        if (pushShown) {
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            canvas.drawCircle(getWidth() - handle(), getHeight() - handle(), handle(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from taking over the gesture partway through a drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = getX();
                downY = getY();
                // The push hit area is the square of twice the handle radius at the bottom right
                // corner, and it counts only while the frame is shown.
                pushing = pushShown && event.getX() > getWidth() - 2 * handle() && event.getY() > getHeight() - 2 * handle();
                if (pushing) {
                    downWidth = getWidth();
                    downHeight = getHeight();
                    downRotation = getRotation();
                    int[] loc = new int[2];
                    ((View) getParent()).getLocationOnScreen(loc);
                    // The center is taken in screen coordinates, as the parent's screen origin
                    // plus the view position, to match the raw touch points it is compared with.
                    centerX = loc[0] + getX() + downWidth / 2f;
                    centerY = loc[1] + getY() + downHeight / 2f;
                    downDist = (float) Math.hypot(downRawX - centerX, downRawY - centerY);
                    downAngle = (float) Math.toDegrees(Math.atan2(downRawY - centerY, downRawX - centerX));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pushing) {
                    // Scale is the finger's current distance from the start center divided by the
                    // start distance. Going from 100 px to 150 px gives 1.5, so a 200x100 view
                    // becomes 300x150; each side has a floor of four handle radii, which is 48 dp.
                    float scale = (float) Math.hypot(event.getRawX() - centerX, event.getRawY() - centerY) / downDist;
                    float angle = (float) Math.toDegrees(Math.atan2(event.getRawY() - centerY, event.getRawX() - centerX));
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.width = Math.max((int) (downWidth * scale), (int) (4 * handle()));
                    lp.height = Math.max((int) (downHeight * scale), (int) (4 * handle()));
                    setLayoutParams(lp);
                    // Shifting by half the size change keeps the center fixed: a width growing
                    // from 200 to 300 moves x left by 50.
                    setX(downX + (downWidth - lp.width) / 2f);
                    setY(downY + (downHeight - lp.height) / 2f);
                    // The rotation adds how far the finger has turned around the center since the
                    // down event.
                    setRotation(downRotation + angle - downAngle);
                } else {
                    // A plain drag follows raw screen deltas, which the view's own movement does
                    // not change.
                    setX(downX + event.getRawX() - downRawX);
                    setY(downY + event.getRawY() - downRawY);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
