// Stands in for MPAndroidChart's LimitLine (components package, obfuscated b).
package com.github.mikephil.charting.b;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LimitLine {

    private final float limit;
    private final float lineWidth = 2f;
    private final int lineColor = Color.rgb(237, 91, 91);
    private final DashPathEffect dashPathEffect = null;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    /**
     * getLimit()
     */
    public float a() {
        return limit;
    }

    /**
     * getLineWidth()
     */
    public float b() {
        return lineWidth;
    }

    /**
     * getLineColor()
     */
    public int c() {
        return lineColor;
    }

    /**
     * getDashPathEffect(): null draws a solid line.
     */
    public DashPathEffect d() {
        return dashPathEffect;
    }
}
