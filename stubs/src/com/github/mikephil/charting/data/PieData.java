// Stands in for MPAndroidChart 2.1's PieData (com.github.mikephil.charting.data).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {

    private final List<String> xVals;
    private final PieDataSet dataSet;
    /**
     * Both settings stay on this object; the library's ChartData pushes them into each data set.
     */
    private float valueTextSize = 13f;
    private boolean drawValues = true;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    /**
     * In dp.
     */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
