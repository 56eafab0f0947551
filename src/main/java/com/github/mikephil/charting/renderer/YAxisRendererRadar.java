/*
 * Computes and draws the radial value axis of a radar chart. computeAxis passes the value range to
 * computeAxisValues, which picks a rounded step and fills the axis entries, decimal count, maximum
 * and range. renderAxisLabels then places each entry's text along the chart's rotation angle, and
 * renderLimitLines draws each limit line as a closed polygon around the chart center. Both drawing
 * methods turn a value into a radius by multiplying its offset from a minimum by the chart's
 * factor, so the entries must be computed before labels are drawn.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Renderer class for the y-axis labels of the radar chart.
 */
public class YAxisRendererRadar extends YAxisRenderer {

    /**
     * Supplies the center, factor, rotation and slice angles that every drawing method reads, so
     * it must be non-null.
     */
    private RadarChart radarChart;

    public YAxisRendererRadar(ViewPortHandler viewPortHandler, YAxis yAxis, RadarChart radarChart) {
        super(viewPortHandler, yAxis, null);
        this.radarChart = radarChart;
    }

    @Override
    public void computeAxis(float min, float max) {
        computeAxisValues(min, max);
    }

    @Override
    protected void computeAxisValues(float min, float max) {
        int labelCount = mYAxis.getLabelCount();
        double range = Math.abs(max - min);

        // With no labels or a zero range the entries are emptied, and the method returns before
        // the axis maximum and range are updated.
        if (labelCount == 0 || range <= 0) {
            mYAxis.mEntries = new float[] {};
            mYAxis.mEntryCount = 0;
            return;
        }

        double rawInterval = range / labelCount;
        double interval = Utils.roundToNextSignificant(rawInterval);

        // Normalize interval
        double intervalMagnitude = Math.pow(10, (int) Math.log10(interval));
        // The magnitude is 10 raised to log10 truncated toward zero. For example, interval 70
        // gives magnitude 10 and leading digit 7, which exceeds 5, so the interval becomes 100.
        // Below 1 the truncation makes the digit 0 or 1, so such intervals are never raised.
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        if (intervalSigDigit > 5) {
            // Use one order of magnitude higher, to avoid intervals like 0.9 or
            // 90
            interval = Math.floor(10 * intervalMagnitude);
        }

        // The min/max mode stores exactly two entries, but the interval computed above still sets
        // the decimal count.
        if (mYAxis.isShowOnlyMinMaxEnabled()) {
            mYAxis.mEntryCount = 2;
            mYAxis.mEntries = new float[2];
            mYAxis.mEntries[0] = min;
            mYAxis.mEntries[1] = max;
        } else {
            // first and last are the multiples of interval that lie within min and max. With min
            // 0, max 100 and interval 20, the loop counts 0, 20, 40, 60, 80 and 100, so n is 6.
            double first = Math.ceil(min / interval) * interval;
            double last = Utils.nextUp(Math.floor(max / interval) * interval);

            int n = 0;
            for (double value = first; value <= last; value += interval) {
                ++n;
            }

            // one extra entry when getAxisMaxValue() is NaN
            if (Float.isNaN(mYAxis.getAxisMaxValue()))
                n++;

            // The array is reallocated only when it is too short, so it may be longer than n, and
            // mEntryCount marks the valid entries. With the extra NaN entry, the example above
            // yields seven entries, 0 to 120.
            if (mYAxis.mEntries.length < n)
                mYAxis.mEntries = new float[n];

            for (int i = 0; i < n; i++) {
                mYAxis.mEntries[i] = (float) first;
                first += interval;
            }
            mYAxis.mEntryCount = n;
        }

        // set decimals
        if (interval < 1) {
            // Enough decimals to show the interval's first significant digit; interval 0.05 gives
            // ceil(1.30), which is 2.
            mYAxis.mDecimals = (int) Math.ceil(-Math.log10(interval));
        } else {
            mYAxis.mDecimals = 0;
        }

        // The last entry becomes the axis maximum, one step above max when the extra entry was
        // added. The range uses mAxisMinimum as already set, which this method does not change.
        mYAxis.mAxisMaximum = mYAxis.mEntries[mYAxis.mEntryCount - 1];
        mYAxis.mAxisRange = Math.abs(mYAxis.mAxisMaximum - mYAxis.mAxisMinimum);
    }

    @Override
    public void renderAxisLabels(Canvas canvas) {

        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled())
            return;

        mAxisLabelPaint.setTypeface(mYAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        mAxisLabelPaint.setColor(mYAxis.getTextColor());

        PointF center = radarChart.getCenterOffsets();

        float factor = radarChart.getFactor();

        int labelCount = mYAxis.mEntryCount;

        // Entries are measured from mAxisMinimum, so the lowest entry sits at the center.
        for (int j = 0; j < labelCount; j++) {

            // the last label is only drawn when isDrawTopYLabelEntryEnabled() is set
            if (j == labelCount - 1 && !mYAxis.isDrawTopYLabelEntryEnabled())
                break;

            String label = mYAxis.getFormattedLabel(j);

            // Labels lie along the rotation angle, at a distance of (value - mYAxis.mAxisMinimum) * factor from
            // the center.
            PointF pOut = Utils.getPosition(center,
                    (mYAxis.mEntries[j] - mYAxis.mAxisMinimum)
                            * factor, radarChart.getRotationAngle());

            // The text starts 10 pixels right of the computed point.
            canvas.drawText(label, pOut.x + 10f, pOut.y, mAxisLabelPaint);
        }
    }

    @Override
    public void renderLimitLines(Canvas canvas) {

        List<LimitLine> limitLines = mYAxis.getLimitLines();

        if (limitLines == null)
            return;

        float sliceangle = radarChart.getSliceAngle();

        // calculate the factor that is needed for transforming the value to
        // pixels
        float factor = radarChart.getFactor();

        PointF center = radarChart.getCenterOffsets();
        for (int i = 0; i < limitLines.size(); i++) {

            LimitLine l = limitLines.get(i);

            // The shared limit-line paint is reset from each line before it is drawn.
            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());

            // The radius uses the chart's y minimum, not the axis minimum used for labels; limit
            // 50, minimum 0 and factor 2 give 100 pixels.
            float r = (l.getLimit() - radarChart.getYChartMin()) * factor;

            Path limitPath = new Path();

            // One vertex for each x value, stepped by the slice angle from the rotation angle, so
            // the line follows the web's polygon; close() joins the last vertex back to the first.
            for (int j = 0; j < radarChart.getData().getXValCount(); j++) {

                PointF pOut = Utils.getPosition(center, r, sliceangle * j
                        + radarChart.getRotationAngle());

                if (j == 0)
                    limitPath.moveTo(pOut.x, pOut.y);
                else
                    limitPath.lineTo(pOut.x, pOut.y);
            }
            limitPath.close();

            canvas.drawPath(limitPath, mLimitLinePaint);
        }
    }
}
