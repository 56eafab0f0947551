// Stands in for MPAndroidChart 2.1's PieDataSet (com.github.mikephil.charting.data).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Entry> yVals;
    private final String label;
    private int[] colors = new int[]{Color.rgb(140, 234, 255)};
    private float sliceSpace = 0f;
    private float selectionShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /**
     * Degrees left free between two slices, 0 to 45.
     */
    public void setSliceSpace(float degrees) {
        sliceSpace = Math.max(0f, Math.min(45f, degrees));
    }

    /**
     * Pixels a selected slice moves out of the circle.
     */
    public void setSelectionShift(float shift) {
        // Stored as given, while MPAndroidChart takes dp and converts them to pixels.
        selectionShift = shift;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    public float getYValueSum() {
        float sum = 0f;
        for (Entry entry : yVals) {
            sum += Math.abs(entry.getVal());
        }
        return sum;
    }
}
