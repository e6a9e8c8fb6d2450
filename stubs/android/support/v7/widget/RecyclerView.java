// Stand-in for the Android support library's RecyclerView (not on Maven Central): a small working list/grid.
// It shows every item as its own child view (one column, or the grid's span count), scrolls vertically by drag,
// asks the adapter for its items only when it lays out, and binds an item when it first shows it and again only
// after notifyDataSetChanged (holders of the same view type are kept and bound again).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    private Adapter<ViewHolder> adapter;
    private LayoutManager layout;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private boolean dirty;
    private int contentHeight;
    private float lastY;
    private final int touchSlop;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter<? extends ViewHolder> adapter) {
        this.adapter = (Adapter<ViewHolder>) adapter;
        // Each adapter remembers only the last RecyclerView it was set on, so notifyDataSetChanged
        // reaches just that one; the library's adapter notifies every registered observer.
        adapter.recycler = this;
        removeAllViews();
        holders.clear();
        dataChanged();
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        requestLayout();
    }

    void dataChanged() {
        dirty = true;
        requestLayout();
    }

    // Makes one child per item: keeps a holder whose view type still fits, else creates one; binds them all.
    private void bindAll() {
        int count = adapter.getItemCount();
        for (int pos = 0; pos < count; pos++) {
            int type = adapter.getItemViewType(pos);
            if (pos == holders.size() || holders.get(pos).viewType != type) {
                ViewHolder created = adapter.onCreateViewHolder(this, type);
                created.viewType = type;
                if (pos < holders.size()) {
                    removeViewsInLayout(pos, 1);
                    holders.set(pos, created);
                } else {
                    holders.add(created);
                }
                View view = created.itemView;
                addViewInLayout(view, pos, view.getLayoutParams() == null ? generateDefaultLayoutParams()
                        : view.getLayoutParams(), true);
            }
            holders.get(pos).position = pos;
            adapter.onBindViewHolder(holders.get(pos), pos);
        }
        if (holders.size() > count) {
            removeViewsInLayout(count, holders.size() - count);
            holders.subList(count, holders.size()).clear();
        }
        dirty = false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (dirty && adapter != null && layout != null) bindAll();
        int width = MeasureSpec.getSize(widthSpec);
        int cell = MeasureSpec.makeMeasureSpec(cellWidth(width), MeasureSpec.EXACTLY);
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(cell, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(free, lp.topMargin + lp.bottomMargin, lp.height));
        }
        contentHeight = placeRows(width, false);
        setMeasuredDimension(width, resolveSize(contentHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeRows(getWidth(), true);
        scrollClamped(getScrollY());
    }

    private int cellWidth(int width) {
        return (width - getPaddingLeft() - getPaddingRight()) / spans();
    }

    private int spans() {
        return layout == null ? 1 : layout.spans;
    }

    // Walks the children row by row (a row is as tall as its tallest cell), placing them when asked;
    // returns the height of all rows.
    private int placeRows(int width, boolean place) {
        int top = getPaddingTop(), row = 0, cell = cellWidth(width), spans = spans();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (place) {
                int x = getPaddingLeft() + i % spans * cell + lp.leftMargin, y = top + lp.topMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
            row = Math.max(row, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
            if (i % spans == spans - 1 || i == getChildCount() - 1) {
                top += row;
                row = 0;
            }
        }
        return top + getPaddingBottom();
    }

    private void scrollClamped(int y) {
        scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) lastY = e.getY();
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - lastY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Scrolling follows the finger only, with no fling after it lifts, unlike the library's
        // RecyclerView, which tracks velocity and flings.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) scrollClamped(getScrollY() + (int) (lastY - e.getY()));
        lastY = e.getY();
        return true;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * This is the only change notice the stub's adapter has; the library's adapter also has
         * item-level ones such as notifyItemChanged and notifyItemInserted.
         */
        public final void notifyDataSetChanged() {
            if (recycler != null) recycler.dataChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        // The adapter position this holder is bound to.
        public final int getPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        int spans = 1;
    }

    public static class State {
    }
}
