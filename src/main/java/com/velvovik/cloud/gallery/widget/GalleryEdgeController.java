/*
 * Keeps one Matrix as the single record of the image's position and zoom. fitImage rebuilds it
 * from the view and drawable sizes, while zoom and drags change it relative to its current state;
 * keepInside and updateEdges run after each change, so placement and edge flags stay current.
 * scale tracks the zoom relative to the fitted size, from 1 to 3. Touch events go to the scale and
 * gesture detectors first, then to the drag handling.
 */
package com.velvovik.cloud.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image of a gallery page: fitted into the view, zoomed by pinch or double tap and moved by
 * dragging while zoomed. It tells the gallery pager whether a horizontal drag belongs to the pager:
 * always when the image is not zoomed, else only past the edge the image has reached.
 */
public class GalleryEdgeController extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Public and read by outside code; both true means the pager may take any horizontal drag.
     */
    public boolean atLeftEdge = true;
    public boolean atRightEdge = true;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF last = new PointF();
    private float scale = MIN_SCALE;
    /**
     * Size of the fitted image at scale 1, in view pixels. keepInside and updateEdges multiply it
     * by scale instead of reading the scale from the matrix.
     */
    private float fitWidth;
    private float fitHeight;
    private boolean dragging;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public GalleryEdgeController(Context context) {
        super(context);
        init(context);
    }

    public GalleryEdgeController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX makes the view draw through setImageMatrix, which all placement below depends on.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > MIN_SCALE) {
                    resetScale();
                } else {
                    // Dividing by the current scale makes the new scale exactly 2. Since this
                    // branch runs only at scale 1, the factor is 2.
                    zoom(DOUBLE_TAP_SCALE / scale, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public boolean canPagerScroll() {
        // zoom clamps scale at MIN_SCALE, so this is true only at the fitted size.
        return scale <= MIN_SCALE;
    }

    /**
     * Shows the whole image again, fitted and centred.
     */
    public void resetScale() {
        scale = MIN_SCALE;
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetScale();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // With no drawable, no layout yet, or an image without an intrinsic size, the matrix is
        // left as it is and both edges count as reached, so the pager keeps control.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            atLeftEdge = true;
            atRightEdge = true;
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio makes the whole image fit. For example, a 2000x1000 image in a
        // 1000x1000 view gives fit 0.5, a 1000x500 fitted image and a 250-pixel top offset.
        float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        fitWidth = imageWidth * fit;
        fitHeight = imageHeight * fit;
        matrix.reset();
        matrix.setScale(fit, fit);
        matrix.postTranslate((viewWidth - fitWidth) / 2f, (viewHeight - fitHeight) / 2f);
        setImageMatrix(matrix);
        updateEdges();
    }

    private void zoom(float factor, float focusX, float focusY) {
        // Clamps the resulting scale, then recomputes the factor actually applied. For example, at
        // scale 2.5 a pinch factor of 1.5 would give 3.75, so the target is 3 and the applied
        // factor is 1.2.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInside();
        setImageMatrix(matrix);
        updateEdges();
    }

    private void keepInside() {
        matrix.getValues(values);
        // fitWidth times scale matches the drawn size only while every matrix change goes through
        // zoom or the drag path, which keep scale in step.
        float width = fitWidth * scale;
        float height = fitHeight * scale;
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        float dx = correction(x, width, getWidth());
        float dy = correction(y, height, getHeight());
        matrix.postTranslate(dx, dy);
    }

    /**
     * Returns the shift for one axis. Content no larger than the view is centred, and larger
     * content is pulled back so no gap shows at either side. With view 1000 and content 1500,
     * position 100 gives -100, and position -700 gives 200, moving the right edge from 800 to
     * 1000.
     */
    private static float correction(float position, float content, float view) {
        if (content <= view) {
            return (view - content) / 2f - position;
        }
        if (position > 0) {
            return -position;
        }
        if (position + content < view) {
            return view - position - content;
        }
        return 0;
    }

    private void updateEdges() {
        if (scale <= MIN_SCALE) {
            atLeftEdge = true;
            atRightEdge = true;
            return;
        }
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float width = fitWidth * scale;
        // A one-pixel tolerance absorbs float rounding. For example, with view 1000, width 2000
        // and x -1000, atLeftEdge is false and atRightEdge is true, since -1000 + 2000 <= 1001.
        atLeftEdge = x >= -1f;
        atRightEdge = x + width <= getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event first, so a pinch or double tap has already changed the
        // matrix before the drag code runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging pauses while a pinch is in progress and does nothing at fitted size,
                // where the pager owns horizontal moves.
                if (dragging && !scaleDetector.isInProgress() && scale > MIN_SCALE) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInside();
                    setImageMatrix(matrix);
                    updateEdges();
                }
                // The last point is updated even when nothing moves, so a drag that resumes after
                // a pinch does not jump by the distance covered meanwhile.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one finger of a pinch lifts, the remaining finger does not move the image
                // until every finger is up and a new touch starts.
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Always consumes the event, so the detectors receive the whole gesture.
        return true;
    }
}
