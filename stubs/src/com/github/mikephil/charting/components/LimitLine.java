// Stands in for MPAndroidChart's LimitLine (com.github.mikephil.charting.components).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LimitLine {

    private final float limit;
    /**
     * Width, color and dash are fixed, with no setters as in MPAndroidChart.
     */
    private final float lineWidth = 2f;
    private final int lineColor = Color.rgb(237, 91, 91);
    private final DashPathEffect dashPathEffect = null;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * null draws a solid line.
     */
    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }
}
