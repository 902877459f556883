/*
 * A horizontal scroller over an adapter that rebuilds its children on every layout pass. Each pass
 * asks the adapter for every item, reusing the view cached at that position. It places the items
 * edge to edge, shifted left by the scroll offset, and records their total width. Touch events go
 * first to a gesture detector: its scrolls change the clamped offset and request a new layout, and
 * its long presses are mapped to the child under the finger. A data-set observer lays the view out
 * again whenever the adapter changes.
 */
package com.norsatra.frontier.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its adapter's item views left to right and scrolls them by touch. Item views keep their
 * own clicks and touches; a long press goes to the OnItemLongClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private final List<View> itemViews = new ArrayList<>();
    /**
     * Pixels scrolled from the left edge. scrollBy keeps this between 0 and contentWidth minus the
     * view's width.
     */
    private int offset;
    /**
     * The sum of the measured item widths from the last onLayout; scrollBy uses it to bound the
     * offset.
     */
    private int contentWidth;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Dropping the cached views makes the next layout call getView with a null convertView
            // at every position.
            itemViews.clear();
            onChanged();
        }
    };

    private final GestureDetector gestureDetector;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector follow the rest of the gesture and
                // report scrolls and long presses.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which raises the offset and
                // shifts the content left.
                scrollBy(distanceX);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Children are added in adapter order, one per item, so child index i is also
                    // the adapter position passed to the listener.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        OnItemLongClickListener listener = getOnItemLongClickListener();
                        if (listener != null) {
                            listener.onItemLongClick(HorizontalListView.this, child, i, adapter.getItemId(i));
                        }
                        return;
                    }
                }
            }
        });
    }

    private void scrollBy(float distanceX) {
        // Example: contentWidth 900 and width 300 give max 600, so an offset of 580 scrolled by 40
        // clamps to 600. Content narrower than the view gives max 0, so it cannot scroll.
        int max = Math.max(0, contentWidth - getWidth());
        offset = Math.max(0, Math.min(max, offset + (int) distanceX));
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event before the children do, so scrolling works even when a
        // child handles the touch. Returning true keeps the rest of the event stream coming here.
        gestureDetector.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        // Views built by the previous adapter must not be passed back as convertView to the new
        // one.
        itemViews.clear();
        offset = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No selection is tracked, and setSelection below ignores its argument.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // All children are removed and re-added on each pass, so child order always matches
        // adapter order.
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Reuses the view built for this position on the previous pass.
            View convertView = i < itemViews.size() ? itemViews.get(i) : null;
            View child = adapter.getView(i, convertView, this);
            if (i < itemViews.size()) {
                itemViews.set(i, child);
            } else {
                itemViews.add(child);
            }
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Items without layout params default to their content width and the full height.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // addViewInLayout attaches the child without requesting another layout, which avoids a
            // layout loop inside onLayout.
            addViewInLayout(child, -1, params, true);
            // Each item may be at most as wide and as tall as this view.
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // Example: with offset 100, an item starting at x 250 with width 80 is placed from 150
            // to 230.
            child.layout(x - offset, 0, x - offset + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x;
        // When the adapter has shrunk, cached views past the new count are dropped.
        while (itemViews.size() > adapter.getCount()) {
            itemViews.remove(itemViews.size() - 1);
        }
    }
}
