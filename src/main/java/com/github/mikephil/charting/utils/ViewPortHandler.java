package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Class that contains information about the charts current viewport settings,
 * including offsets, scale & translation levels, ...
 */
public class ViewPortHandler {

    /**
     * Final, but getMatrixTouch returns this same instance, so callers can mutate it.
     */
    protected final Matrix matrixTouch = new Matrix();

    protected RectF contentRect = new RectF();

    /**
     * Zero until setChartDimens is called, so offsets computed earlier are measured against a zero
     * size.
     */
    protected float chartWidth = 0f;
    protected float chartHeight = 0f;

    /**
     * Only their defaults are set here, and with both at 1 isFullyZoomedOut returns true.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float minScaleY = 1f;
    private float minScaleX = 1f;

    private float transX = 0f;
    private float transY = 0f;

    public ViewPortHandler () {
        // intentionally empty
    }

    /**
     * Sets the width and height of this chart view
     */
    public void setChartDimens(float chartWidth, float chartHeight) {

        this.chartHeight = chartHeight;
        this.chartWidth = chartWidth;

        // The full chart size is used only while the content rect is empty. Once setOffsets has
        // shaped it, later size changes leave it untouched.
        if (contentRect.width() <= 0 || contentRect.height() <= 0) {
            // set default
            contentRect.set(0f, 0f, chartWidth, chartHeight);
        }
    }

    /**
     * Set padding values based on other areas of the chart.
     */
    public void setOffsets(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        // Right and bottom are taken from the current chart size, so call this after
        // setChartDimens. Example: width 500 and right offset 20 put the right edge at 480.
        contentRect.set(offsetLeft, offsetTop, chartWidth - offsetRight, chartHeight - offsetBottom);
    }

    public float getOffsetLeft() {
        return contentRect.left;
    }

    public float getOffsetRight() {
        // Example: width 500 and right edge 480 give 20.
        return chartWidth - contentRect.right;
    }

    public float getOffsetTop() {
        return contentRect.top;
    }

    public float getOffsetBottom() {
        return chartHeight - contentRect.bottom;
    }

    public float getContentTop() {
        return contentRect.top;
    }

    public float getContentLeft() {
        return contentRect.left;
    }

    public float getContentRight() {
        return contentRect.right;
    }

    public float getContentBottom() {
        return contentRect.bottom;
    }

    public float getContentWidth() {
        return contentRect.width();
    }

    public RectF getContentRect() {
        // Returns the live rect, so changes made by callers alter this handler.
        return contentRect;
    }

    public PointF getContentCenter() {
        // A new point is built on each call.
        return new PointF(contentRect.centerX(), contentRect.centerY());
    }

    public float getChartHeight() {
        return chartHeight;
    }

    public float getChartWidth() {
        return chartWidth;
    }

    public Matrix getMatrixTouch() {
        return matrixTouch;
    }

    /**
     * Returns true if the given point (x, y) is inside the content rectangle, false if not.
     */
    public boolean isInBounds(float x, float y) {
        return isInBoundsX(x) && isInBoundsY(y);
    }

    /**
     * Returns true if the x-value lies between the left and right content bounds.
     */
    public boolean isInBoundsX(float x) {
        return isInBoundsLeft(x) && isInBoundsRight(x);
    }

    /**
     * Returns true if the y-value lies between the top and bottom content bounds.
     */
    public boolean isInBoundsY(float y) {
        return isInBoundsTop(y) && isInBoundsBottom(y);
    }

    /**
     * Returns true if the x-value is not left of the content rectangle.
     */
    public boolean isInBoundsLeft(float x) {
        // All four edge tests include the edge itself.
        return contentRect.left <= x;
    }

    /**
     * Returns true if the x-value is not right of the content rectangle.
     */
    public boolean isInBoundsRight(float x) {
        return contentRect.right >= x;
    }

    /**
     * Returns true if the y-value is not above the content rectangle.
     */
    public boolean isInBoundsTop(float y) {
        return contentRect.top <= y;
    }

    /**
     * Returns true if the y-value is not below the content rectangle.
     */
    public boolean isInBoundsBottom(float y) {
        return contentRect.bottom >= y;
    }

    public boolean isFullyZoomedOut() {
        // True only when minScaleX <= scaleX <= 1. Y scales are not consulted.
        if (minScaleX > scaleX || scaleX > 1f) {
            return false;
        }
        return true;
    }
}
