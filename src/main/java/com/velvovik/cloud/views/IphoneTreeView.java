package com.velvovik.cloud.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the group at the top pinned, pushes it up when
 * the next group arrives, and expands or collapses that group when the pinned header is tapped.
 */
public class IphoneTreeView extends ExpandableListView implements AbsListView.OnScrollListener {

    public interface HeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getHeaderState(int groupPosition, int childPosition);

        void updateGroupHeader(View header, int groupPosition, int childPosition, int alpha);

        int getGroupSelection(int groupPosition);

        void setGroupSelection(int groupPosition, int childPosition);
    }

    private HeaderAdapter headerAdapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private float downX;
    private float downY;

    public IphoneTreeView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public IphoneTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public IphoneTreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureFirstVisible();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerVisible && headerView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    if (downX <= headerWidth && downY <= headerHeight) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float x = ev.getX();
                    float y = ev.getY();
                    if (downX <= headerWidth && downY <= headerHeight && x <= headerWidth && y <= headerHeight
                            && Math.abs(x - downX) < headerWidth && Math.abs(y - downY) < headerHeight) {
                        onHeaderClick();
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void onHeaderClick() {
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = getPackedPositionGroup(packed);
        if (groupPosition < 0) {
            return;
        }
        if (isGroupExpanded(groupPosition)) {
            collapseGroup(groupPosition);
            setSelectedGroup(groupPosition);
        } else {
            expandGroup(groupPosition);
            int child = headerAdapter != null ? headerAdapter.getGroupSelection(groupPosition) : 0;
            if (child > 0) {
                setSelectedChild(groupPosition, child, true);
            } else {
                setSelectedGroup(groupPosition);
            }
        }
    }

    private void configureFirstVisible() {
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = getPackedPositionGroup(packed);
        int childPosition = getPackedPositionChild(packed);
        configureHeaderView(groupPosition, childPosition);
    }

    private void configureHeaderView(int groupPosition, int childPosition) {
        if (headerView == null || headerAdapter == null || groupPosition < 0
                || getExpandableListAdapter().getGroupCount() == 0) {
            headerVisible = false;
            return;
        }
        int state = headerAdapter.getHeaderState(groupPosition, childPosition);
        switch (state) {
            case HeaderAdapter.PINNED_HEADER_GONE:
                headerVisible = false;
                break;
            case HeaderAdapter.PINNED_HEADER_VISIBLE:
                headerAdapter.updateGroupHeader(headerView, groupPosition, childPosition, 255);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case HeaderAdapter.PINNED_HEADER_PUSHED_UP:
                View first = getChildAt(0);
                if (first == null) {
                    headerVisible = false;
                    break;
                }
                int bottom = first.getBottom();
                int y;
                int alpha;
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = 255 * (headerHeight + y) / Math.max(headerHeight, 1);
                } else {
                    y = 0;
                    alpha = 255;
                }
                headerAdapter.updateGroupHeader(headerView, groupPosition, childPosition, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        long packed = getExpandableListPosition(firstVisibleItem);
        int groupPosition = getPackedPositionGroup(packed);
        int childPosition = getPackedPositionChild(packed);
        if (headerAdapter != null && groupPosition >= 0 && childPosition >= 0) {
            headerAdapter.setGroupSelection(groupPosition, childPosition);
        }
        configureHeaderView(groupPosition, childPosition);
    }
}
