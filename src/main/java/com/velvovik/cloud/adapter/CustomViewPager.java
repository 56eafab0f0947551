/*
 * A ViewPager whose swipe paging can be switched off with setHorizontalScrollEnable; paging is on
 * by default.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be turned off; the pages are then changed only through
 * setCurrentItem (the tabs).
 */
public class CustomViewPager extends ViewPager {
    private boolean horizontalScrollEnable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalScrollEnable(boolean enable) {
        horizontalScrollEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is disabled, returning false without calling super keeps the pager from
        // taking gestures from its children, and onTouchEvent ignores touches the same way. The
        // page then changes only through calls such as setCurrentItem.
        return horizontalScrollEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return horizontalScrollEnable && super.onTouchEvent(ev);
    }
}
