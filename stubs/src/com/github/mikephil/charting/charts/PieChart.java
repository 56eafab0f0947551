// Stands in for MPAndroidChart 2.1's PieChart (com.github.mikephil.charting.charts): a View that draws the slices of its PieData, the legend and the description, and reports taps on a slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;
import java.util.Locale;

public class PieChart extends View {

    private static final String NO_DATA_TEXT = "No chart data available.";

    private PieData data;
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;

    private boolean holeTransparent;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private String description = "";
    private float descriptionTextSize = 8f;
    private boolean drawHole = true;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    private boolean touchEnabled = true;
    private boolean drawSliceText = true;

    private int highlighted = -1;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float centerX;
    private float centerY;
    private float radius;

    private float touchStartAngle;
    private float touchStartRotation;
    private float touchDownX;
    private float touchDownY;
    private boolean touchMoved;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        holePaint.setColor(Color.WHITE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAlpha(105);
    }

    public void setHoleColorTransparent(boolean enable) {
        holeTransparent = enable;
        invalidate();
    }

    /**
     * In percent of the radius.
     */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    /**
     * In percent of the radius.
     */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        invalidate();
    }

    public void setDescription(String desc) {
        description = desc == null ? "" : desc;
        invalidate();
    }

    /**
     * In dp, kept between 6 and 16.
     */
    public void setDescriptionTextSize(float size) {
        descriptionTextSize = Math.max(6f, Math.min(16f, size));
        invalidate();
    }

    /**
     * No center text is ever set on this chart, so there is nothing to show or hide.
     */
    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    public void setRotationAngle(float angle) {
        rotationAngle = normalize(angle);
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The chart is drawn in its final state at once.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private static float normalize(float angle) {
        float a = angle % 360f;
        return a < 0 ? a + 360f : a;
    }

    private boolean hasData() {
        return data != null && data.getDataSet() != null && data.getDataSet().getYVals().size() > 0
                && data.getDataSet().getYValueSum() > 0;
    }

    private String labelOf(int xIndex) {
        List<String> xVals = data.getXVals();
        return xIndex >= 0 && xIndex < xVals.size() ? xVals.get(xIndex) : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (!hasData()) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, width / 2f, height / 2f, textPaint);
            return;
        }

        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getYVals();

        // the legend takes its room first, the pie fills what is left
        float legendWidth = 0f;
        float legendHeight = 0f;
        float formSize = dp(8f);
        float formToText = dp(5f);
        textPaint.setTextSize(dp(10f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (legend.isEnabled()) {
            float maxLabel = 0f;
            for (Entry entry : entries) {
                maxLabel = Math.max(maxLabel, textPaint.measureText(labelOf(entry.getXIndex())));
            }
            if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_CENTER) {
                legendWidth = formSize + formToText + maxLabel + dp(legend.getXEntrySpace()) * 2;
            } else {
                legendHeight = textPaint.getTextSize() + dp(legend.getYEntrySpace()) + dp(10f);
            }
        }

        float shift = dataSet.getSelectionShift();
        float areaWidth = width - legendWidth;
        float areaHeight = height - legendHeight;
        radius = Math.max(0f, Math.min(areaWidth, areaHeight) / 2f - shift);
        centerX = areaWidth / 2f;
        centerY = areaHeight / 2f;

        drawSlices(canvas, dataSet, entries);
        drawHole(canvas);
        drawValues(canvas, dataSet, entries);
        if (legend.isEnabled()) {
            drawLegend(canvas, dataSet, entries, width, height, legendWidth, formSize, formToText);
        }
        drawDescription(canvas, width, height);
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, List<Entry> entries) {
        float total = dataSet.getYValueSum();
        float space = dataSet.getSliceSpace();
        float angle = rotationAngle;
        slicePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getVal()) / total * 360f;
            if (sweep > 0f) {
                float r = i == highlighted ? radius + dataSet.getSelectionShift() : radius;
                oval.set(centerX - r, centerY - r, centerX + r, centerY + r);
                slicePaint.setColor(dataSet.getColor(i));
                canvas.drawArc(oval, angle + space / 2f, Math.max(0f, sweep - space), true, slicePaint);
            }
            angle += sweep;
        }
    }

    private void drawHole(Canvas canvas) {
        if (!drawHole) {
            return;
        }
        if (transparentCircleRadius > holeRadius) {
            canvas.drawCircle(centerX, centerY, radius / 100f * transparentCircleRadius, circlePaint);
        }
        // a transparent hole leaves the slices showing through
        if (!holeTransparent && holeRadius > 0f) {
            canvas.drawCircle(centerX, centerY, radius / 100f * holeRadius, holePaint);
        }
    }

    private void drawValues(Canvas canvas, PieDataSet dataSet, List<Entry> entries) {
        boolean drawValues = data.isDrawValuesEnabled();
        if (!drawValues && !drawSliceText) {
            return;
        }
        float total = dataSet.getYValueSum();
        float angle = rotationAngle;
        float textRadius = drawHole ? (radius + radius / 100f * holeRadius) / 2f : radius * 0.6f;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp(data.getValueTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = textPaint.getTextSize();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float sweep = Math.abs(entry.getVal()) / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = (float) (centerX + textRadius * Math.cos(middle));
            float y = (float) (centerY + textRadius * Math.sin(middle));
            if (drawValues) {
                String value = usePercentValues
                        ? String.format(Locale.getDefault(), "%.1f %%", Math.abs(entry.getVal()) / total * 100f)
                        : String.format(Locale.getDefault(), "%.1f", entry.getVal());
                canvas.drawText(value, x, y, textPaint);
                y += lineHeight;
            }
            if (drawSliceText) {
                canvas.drawText(labelOf(entry.getXIndex()), x, y, textPaint);
            }
            angle += sweep;
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet dataSet, List<Entry> entries, int width, int height,
                            float legendWidth, float formSize, float formToText) {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(10f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        float lineHeight = textPaint.getTextSize();
        float xSpace = dp(legend.getXEntrySpace());
        float ySpace = dp(legend.getYEntrySpace());
        boolean right = legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_CENTER;

        float x = right ? width - legendWidth + xSpace : xSpace;
        float y = right ? height / 2f - (entries.size() * (lineHeight + ySpace) - ySpace) / 2f + lineHeight
                : height - ySpace - dp(5f);
        for (int i = 0; i < entries.size(); i++) {
            String label = labelOf(entries.get(i).getXIndex());
            slicePaint.setColor(dataSet.getColor(i));
            float formTop = y - lineHeight / 2f - formSize / 2f + dp(1f);
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + formSize / 2f, formTop + formSize / 2f, formSize / 2f, slicePaint);
            } else {
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, slicePaint);
            }
            canvas.drawText(label, x + formSize + formToText, y, textPaint);
            if (right) {
                y += lineHeight + ySpace;
            } else {
                x += formSize + formToText + textPaint.measureText(label) + xSpace;
            }
        }
    }

    private void drawDescription(Canvas canvas, int width, int height) {
        if (description.length() == 0) {
            return;
        }
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(descriptionTextSize));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, width - dp(10f), height - dp(10f), textPaint);
    }

    private float angleOf(float x, float y) {
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        return normalize(angle);
    }

    private int sliceAt(float x, float y) {
        double distance = Math.hypot(x - centerX, y - centerY);
        if (distance > radius || (drawHole && !holeTransparent && distance < radius / 100f * holeRadius)) {
            return -1;
        }
        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getYVals();
        float total = dataSet.getYValueSum();
        float angle = normalize(angleOf(x, y) - rotationAngle);
        float start = 0f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getVal()) / total * 360f;
            if (angle >= start && angle < start + sweep) {
                return i;
            }
            start += sweep;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchMoved = false;
                touchStartAngle = angleOf(event.getX(), event.getY());
                touchStartRotation = rotationAngle;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > slop) {
                    touchMoved = true;
                }
                if (touchMoved && rotationEnabled) {
                    // Rotation stops when the finger lifts; MPAndroidChart by default lets the pie
                    // spin on and slow down after a fling.
                    rotationAngle = normalize(touchStartRotation + angleOf(event.getX(), event.getY()) - touchStartAngle);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!touchMoved) {
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        int index = sliceAt(x, y);
        if (index < 0 || index == highlighted) {
            highlighted = -1;
            invalidate();
            if (listener != null) {
                listener.onNothingSelected();
            }
            return;
        }
        highlighted = index;
        invalidate();
        if (listener != null) {
            Entry entry = data.getDataSet().getYVals().get(index);
            listener.onValueSelected(entry, 0, new Highlight(entry.getXIndex(), 0));
        }
    }
}
