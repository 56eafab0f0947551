// Stands in for MuPDF's MuPDFReaderView (com.artifex.mupdfdemo): shows one page of its adapter at a time; a tap, a scroll and a fling reach the hooks below.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class MuPDFReaderView extends AdapterView<Adapter> {

    private Adapter adapter;
    private int current;
    private View currentView;
    private final GestureDetector gestureDetector;

    public MuPDFReaderView(Context context) {
        super(context);
        // No scale detector is set up, so pinch zoom does nothing here, unlike MuPDF's ReaderView.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Every single tap goes to onTapMainDocArea; MuPDF's reader turns taps near the
                // left or right edge into page moves instead.
                onTapMainDocArea();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    setDisplayedViewIndex(velocityX < 0 ? current + 1 : current - 1);
                }
                return true;
            }
        });
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        refresh(false);
    }

    @Override
    public View getSelectedView() {
        return currentView;
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public void setDisplayedViewIndex(int i) {
        if (adapter != null && i >= 0 && i < adapter.getCount()) {
            current = i;
            onMoveToChild(i);
            refresh(false);
        }
    }

    /**
     * Builds the current page's view again, e.g. after the reader's size changed.
     */
    public void refresh(boolean reflow) {
        // The reflow flag is ignored here; MuPDF's ReaderView switches to reflowed pages when it
        // is true.
        View old = currentView;
        if (old != null) {
            removeViewInLayout(old);
        }
        currentView = null;
        if (adapter != null && current < adapter.getCount()) {
            currentView = adapter.getView(current, old, this);
            addViewInLayout(currentView, 0, generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    protected void onMoveToChild(int i) {
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh(false);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (currentView != null) {
            currentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (currentView != null) {
            int width = currentView.getMeasuredWidth();
            int height = currentView.getMeasuredHeight();
            int x = (right - left - width) / 2;
            int y = Math.max(0, (bottom - top - height) / 2);
            currentView.layout(x, y, x + width, y + height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
