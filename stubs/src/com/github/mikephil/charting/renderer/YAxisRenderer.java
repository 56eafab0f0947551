// Stands in for MPAndroidChart's YAxisRenderer (com.github.mikephil.charting.renderer): the paints and axis its subclasses draw with, and the four steps they supply.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class YAxisRenderer {

    protected Paint mAxisLabelPaint;
    protected Paint mLimitLinePaint;
    /** the axis drawn */
    protected YAxis mYAxis;

    /**
     * viewPortHandler and transformer are dropped here, while MPAndroidChart keeps them for
     * subclasses.
     */
    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer transformer) {
        mYAxis = yAxis;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLimitLinePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Abstract in this stub, while MPAndroidChart's YAxisRenderer implements these steps itself.
     */
    public abstract void computeAxis(float min, float max);

    protected abstract void computeAxisValues(float min, float max);

    public abstract void renderAxisLabels(Canvas canvas);

    public abstract void renderLimitLines(Canvas canvas);
}
