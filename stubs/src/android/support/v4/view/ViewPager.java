// Stand-in for android.support.v4.view.ViewPager (shows the current page; a horizontal swipe moves one page)
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    /**
     * SCROLL_STATE_SETTLING, which is 2 in the support library, is never reported because page
     * changes here are never animated.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    /**
     * ViewPager does not save this in its instance state as the support library does, so the
     * current page is not restored when the view is recreated.
     */
    private int curItem;
    private int offscreenPageLimit = 1;
    private int pageMargin;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            adapter.finishUpdate(this);
            items.clear();
            curItem = 0;
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * smoothScroll is ignored and the pager always jumps straight to the page, while the support
     * library animates when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == curItem && !items.isEmpty()) {
            return;
        }
        boolean selected = curItem != item;
        curItem = item;
        populate();
        if (listener != null) {
            if (selected) {
                listener.onPageSelected(item);
            }
            listener.onPageScrolled(item, 0f, 0);
        }
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit != offscreenPageLimit) {
            offscreenPageLimit = limit;
            populate();
        }
    }

    public void setPageMargin(int marginPixels) {
        pageMargin = marginPixels;
        requestLayout();
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        // The support library throws IllegalStateException when the count has changed without
        // notifyDataSetChanged; here a new count is simply used.
        int count = adapter.getCount();
        adapter.startUpdate(this);
        int start = Math.max(0, curItem - offscreenPageLimit);
        int end = Math.min(count - 1, curItem + offscreenPageLimit);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position < start || ii.position > end) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
        ItemInfo current = infoForPosition(curItem);
        if (current != null) {
            adapter.setPrimaryItem(this, curItem, current.object);
        }
        adapter.finishUpdate(this);
        requestLayout();
        invalidate();
    }

    private void dataSetChanged() {
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_NONE) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            } else if (newPos != PagerAdapter.POSITION_UNCHANGED && newPos != ii.position) {
                if (ii.position == curItem) {
                    curItem = newPos;
                }
                ii.position = newPos;
            }
        }
        adapter.finishUpdate(this);
        curItem = Math.max(0, Math.min(curItem, adapter.getCount() - 1));
        populate();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = adapter != null ? infoForChild(child) : null;
            // Each page is offset from the current one rather than scrolling the container, and
            // adapter.getPageWidth is never consulted, unlike in the support library.
            int offset = ii != null ? (ii.position - curItem) * (width + pageMargin) : 0;
            int left = getPaddingLeft() + offset;
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float dx = ev.getX() - downX;
                    // The page does not follow the finger and fling speed is not tracked; a
                    // release past a quarter of the width moves exactly one page, where the
                    // support library picks the target from velocity and distance.
                    if (Math.abs(dx) > getWidth() / 4f) {
                        setCurrentItem(curItem + (dx < 0 ? 1 : -1), true);
                    }
                    if (listener != null) {
                        listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // The support library needs half of dx to exceed dy, and first leaves the gesture to a
        // horizontally scrollable child under the finger; this stub has neither rule.
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (listener != null) {
                listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
            }
        }
    }
}
