/*
 * Grid view that lets one cell be dragged to a new slot. startEditMode lifts the visible cell at a
 * position; from then on the grid keeps every touch and moves that cell by the finger's offset
 * from its down point. On release it asks the adapter, which must implement
 * AFPDynamicGridAdapterInterface, to move the item to the cell under the finger. The listener
 * hears when a drag starts and when positions change. A cancel, or a drop outside any cell or onto
 * the same cell, puts the cell back without a move.
 */
package man.love.movie.maker.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class AFPDynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDragListener mDragListener;
    private int mDragPosition = INVALID_POSITION;
    private View mDragView;
    private float mDownX, mDownY;

    public AFPDynamicGridView(Context context) {
        super(context);
    }

    public AFPDynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AFPDynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener dragListener) {
        mDragListener = dragListener;
    }

    public void startEditMode(int position) {
        mDragPosition = position;
        // Child views cover only the visible rows, so the adapter position is offset by the first
        // visible position. A cell that is off screen gives null: nothing is lifted, but the drag
        // state is still set.
        mDragView = getChildAt(position - getFirstVisiblePosition());
        if (mDragView != null) {
            mDragView.setAlpha(0.7f);
            // Raising z by the cell's height draws the lifted cell above its neighbours while it
            // moves.
            mDragView.setTranslationZ(mDragView.getHeight());
        }
        if (mDragListener != null)
            mDragListener.onDragStarted(position);
    }

    public void stopEditMode() {
        if (mDragView != null) {
            mDragView.setAlpha(1f);
            mDragView.setTranslationX(0);
            mDragView.setTranslationY(0);
            mDragView.setTranslationZ(0);
        }
        mDragView = null;
        // INVALID_POSITION marks that no drag is under way.
        mDragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while a cell is picked up, the grid takes every touch (the cell's buttons get none)
        return mDragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The down point is saved before the drag check, so a drag started later in the same
        // gesture is measured from it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        if (mDragPosition == INVALID_POSITION)
            return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragView != null) {
                    mDragView.setTranslationX(ev.getX() - mDownX);
                    mDragView.setTranslationY(ev.getY() - mDownY);
                }
                break;
            case MotionEvent.ACTION_UP:
                int from = mDragPosition;
                // The cell is reset first, so it returns to its slot whatever the drop turns out
                // to be.
                stopEditMode();
                // The target is the cell under the finger at release. In a 3-column grid, dropping
                // item 0 on the first cell of the second row gives 3, and the adapter moves item 0
                // to index 3.
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                AFPDynamicGridAdapterInterface adapter = (AFPDynamicGridAdapterInterface) getAdapter();
                if (to != INVALID_POSITION && to != from && adapter.canReorder(from)
                        && adapter.canReorder(to)) {
                    adapter.reorderItems(from, to);
                    if (mDragListener != null)
                        mDragListener.onDragPositionsChanged(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopEditMode();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
