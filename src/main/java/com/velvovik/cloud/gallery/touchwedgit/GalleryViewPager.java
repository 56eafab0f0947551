/*
 * ViewPager that lets its paging logic see a touch only when the current page's image allows it:
 * when the image cannot scroll itself, or when it sits at an edge and the drag points past that
 * edge. onTouchEvent and onInterceptTouchEvent apply the same four checks to a delta measured from
 * the last down point. ACTION_UP always reaches the base first. edgeController is read without a
 * null check, so setPrimaryItem must have set it before touches arrive.
 */
package com.velvovik.cloud.gallery.touchwedgit;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvovik.cloud.gallery.widget.GalleryEdgeController;

public class GalleryViewPager extends ViewPager {

    public GalleryEdgeController edgeController;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Distance from the last ACTION_DOWN point, or null for any other action
    private float[] computeDragDelta(MotionEvent motionEvent) {
        float[] deltas = null;

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer is tracked; DOWN stores its position and returns null.
                downPoint = new PointF(motionEvent.getX(0), motionEvent.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                PointF pt = new PointF(motionEvent.getX(0), motionEvent.getY(0));
                // Example: down at (100, 50), move to (70, 60) gives {-30, 10}; negative x means
                // the finger moved left.
                deltas = new float[] { pt.x - downPoint.x, pt.y - downPoint.y };
                break;
        }

        return deltas;
    }

    PointF downPoint;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The pager always sees the end of a gesture
        if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(motionEvent);
        }

        float[] dragDelta = computeDragDelta(motionEvent);
        boolean touchIntercept = false;
        // Checked in order; e.g. at the right edge a delta of -30 reaches the base while +30 does
        // not, leaving that drag to the image. A null delta, as on DOWN, passes when the image is
        // at either edge.
        if (edgeController.canPagerScroll()) {
            touchIntercept = super.onTouchEvent(motionEvent);
        }
        else if (dragDelta != null && edgeController.atRightEdge && dragDelta[0] < 0) {
            touchIntercept = super.onTouchEvent(motionEvent);
        }
        else if (dragDelta != null && edgeController.atLeftEdge && dragDelta[0] > 0) {
            touchIntercept = super.onTouchEvent(motionEvent);
        }
        else if (dragDelta == null && (edgeController.atLeftEdge || edgeController.atRightEdge)) {
            touchIntercept = super.onTouchEvent(motionEvent);
        }

        return touchIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The pager always sees the end of a gesture
        if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onInterceptTouchEvent(motionEvent);
        }

        float[] dragDelta = computeDragDelta(motionEvent);
        boolean touchIntercept = false;
        // An IllegalArgumentException from the base intercept is dropped and the event is reported
        // as not intercepted.
        try {
            if (edgeController.canPagerScroll()) {
                touchIntercept = super.onInterceptTouchEvent(motionEvent);
            }
            else if (dragDelta != null && edgeController.atRightEdge && dragDelta[0] < 0) {
                touchIntercept = super.onInterceptTouchEvent(motionEvent);
            }
            else if (dragDelta != null && edgeController.atLeftEdge && dragDelta[0] > 0) {
                touchIntercept = super.onInterceptTouchEvent(motionEvent);
            }
            else if (dragDelta == null && (edgeController.atLeftEdge || edgeController.atRightEdge)) {
                touchIntercept = super.onInterceptTouchEvent(motionEvent);
            }
        } catch (IllegalArgumentException e) {
            // ignored
        }

        return touchIntercept;
    }

}
