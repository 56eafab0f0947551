/*
 * Draws the current section's header over the top of a ListView. onScroll() finds the section of
 * the first visible row and, when that section changes, fetches and measures its header view from
 * the adapter. It also computes headerOffset from where the next section's header row sits.
 * dispatchDraw() then paints the header after the rows, shifted by that offset. setAdapter() drops
 * the cached header, so a new adapter never shows an old view.
 */
package com.velvovik.library.pinnedlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * A ListView that keeps the header of the section at the top pinned while its rows scroll under
 * it; the next header pushes it out. Pinning needs a SectionedBaseAdapter; with any other adapter
 * this is a plain list.
 */
public class HeaderListView extends ListView implements AbsListView.OnScrollListener {

    private SectionedBaseAdapter sectionAdapter;
    private View headerView;
    /**
     * -1 means no header has been fetched yet for the current adapter; it also decides whether the
     * old view is offered back to the adapter for reuse.
     */
    private int headerSection = -1;
    /**
     * 0 or negative: how far above the list's top the pinned header is drawn.
     */
    private float headerOffset;

    public HeaderListView(Context context) {
        super(context);
        // Scroll events drive the pinned header, so the list listens to itself from construction.
        super.setOnScrollListener(this);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sectionAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        headerView = null;
        headerSection = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (sectionAdapter == null || sectionAdapter.getCount() == 0 || visibleItemCount == 0) {
            headerView = null;
            return;
        }
        int section = sectionAdapter.getSectionForPosition(firstVisibleItem);
        if (section != headerSection || headerView == null) {
            // The previous view is passed back for reuse only once a header exists; the adapter
            // may return it or a new view.
            headerView = sectionAdapter.getSectionHeaderView(section, headerSection == -1 ? null : headerView, this);
            headerSection = section;
            measureHeader();
        }
        headerOffset = 0;
        // The next section's header pushes the pinned one up as it reaches it.
        for (int i = 1; i < visibleItemCount; i++) {
            if (sectionAdapter.isSectionHeader(firstVisibleItem + i)) {
                View next = getChildAt(i);
                // Example: a header 48 px tall and the next header row's top at 30 px give
                // headerOffset -18, pushing the pinned header up until it meets that row.
                if (next != null && next.getTop() < headerView.getMeasuredHeight()) {
                    headerOffset = next.getTop() - headerView.getMeasuredHeight();
                }
                break;
            }
        }
        invalidate();
    }

    private void measureHeader() {
        // The header is not a child of the list, so it is measured and laid out by hand: the full
        // width inside the padding, and whatever height it wants.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(widthSpec, heightSpec);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView != null && sectionAdapter != null) {
            int save = canvas.save();
            // Only the left padding is applied; the top padding is not added to the vertical
            // offset.
            canvas.translate(getPaddingLeft(), headerOffset);
            headerView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
