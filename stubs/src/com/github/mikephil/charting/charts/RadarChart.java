// Stands in for MPAndroidChart's RadarChart (com.github.mikephil.charting.charts), with what YAxisRendererRadar reads from it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RadarChart extends View {

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private RadarData data;
    private float rotationAngle = 270f;
    private float yChartMin = 0f;
    private float yChartMax = 0f;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    public RadarData getData() {
        return data;
    }

    public PointF getCenterOffsets() {
        return viewPortHandler.getContentCenter();
    }

    /**
     * Pixels per y unit: the web's radius over the y range.
     */
    public float getFactor() {
        float range = yChartMax - yChartMin;
        if (range <= 0f) {
            return 0f;
        }
        // yChartMin and yChartMax are never set in this stub, so this always returns 0;
        // MPAndroidChart takes the y range from the data.
        return Math.min(viewPortHandler.getContentWidth(), viewPortHandler.getContentRect().height()) / 2f / range;
    }

    public float getSliceAngle() {
        int count = data == null ? 0 : data.getXValCount();
        return count == 0 ? 0f : 360f / count;
    }

    public float getYChartMin() {
        return yChartMin;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }
}
