/*
 * Every adapter row is created in rebuild(), which runs whenever the adapter is set or reports a
 * change. Rows are measured at their natural width and placed side by side in onLayout, shifted
 * left by offsetX. The GestureDetector turns drags into new offsets through scrollToOffset, which
 * clamps them and requests a layout, and turns taps into item clicks found by hit testing. offsetX
 * is the only scroll state; the children never move on their own.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right that scrolls sideways. Every row of the adapter is made at
 * once, so it suits short lists such as the picked members.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * How many pixels the row is shifted left; kept between 0 and the content width minus the view
     * width.
     */
    private int offsetX;
    /**
     * Set only by setSelection; getSelectedView reads the child at this position.
     */
    private int selectedPosition = INVALID_POSITION;
    private final GestureDetector gestureDetector;

    /**
     * Both kinds of notification rebuild every row, so any adapter change redraws the whole list.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event must be claimed, or the detector never sees the moves and taps
                // that follow it.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the content follows the
                // finger: offset 40 with a 15 px drag to the left gives 55.
                scrollToOffset(offsetX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect rect = new Rect();
                // Children are added in adapter order, so child index i is also the adapter
                // position.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter so its later changes no longer rebuild this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Scroll goes back to the start for every adapter set, even the same one again.
        offsetX = 0;
        rebuild();
    }

    @Override
    public View getSelectedView() {
        if (selectedPosition >= 0 && selectedPosition < getChildCount()) {
            return getChildAt(selectedPosition);
        }
        return null;
    }

    /**
     * Scrolls so that the row at position is in view.
     */
    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        // Out-of-range positions are stored but cause no scroll.
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        View child = getChildAt(position);
        // Scrolls just far enough: a child ending 30 px past the right edge raises offsetX by 30,
        // and one starting 20 px before the left edge lowers it by 20.
        if (child.getRight() > getWidth()) {
            scrollToOffset(offsetX + child.getRight() - getWidth());
        } else if (child.getLeft() < 0) {
            scrollToOffset(offsetX + child.getLeft());
        }
    }

    private void rebuild() {
        // Views are made fresh each time, with no reuse of old rows, so the cost of any change
        // grows with the adapter's count.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Rows without their own params wrap their width and fill the height.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout avoids a layout request for each child; a single request follows
                // the loop.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Sums measured widths, so it is only right after a measure pass; before one it can be 0, and
     * scrolling is then clamped to 0.
     */
    private int contentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    private void scrollToOffset(int offset) {
        // max is never negative: content narrower than the view cannot scroll at all.
        int max = Math.max(0, contentWidth() - getWidth());
        offsetX = Math.max(0, Math.min(offset, max));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Rows may be as tall as this view but not taller, unless the parent sets no limit.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each row take its natural width, which may exceed the
            // view; that excess is what can be scrolled.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // With a non-exact height the view becomes the tallest row plus padding; an exact height
        // from the parent is kept.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), maxChildHeight + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Clamped again here because the content or the view may have shrunk since the last
        // scroll.
        int max = Math.max(0, contentWidth() - getWidth());
        if (offsetX > max) {
            offsetX = max;
        }
        // With padding 8 and offsetX 100, the first row starts at -92.
        int left = getPaddingLeft() - offsetX;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture from a child only once the detector has handled a move. Taps still
        // reach the children, while drags scroll the list.
        return gestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
