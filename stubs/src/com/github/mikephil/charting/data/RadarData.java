// Stands in for MPAndroidChart's RadarData (com.github.mikephil.charting.data), as RadarChart.getData() returns it.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Holds only the x labels, not the data sets MPAndroidChart's RadarData keeps.
 */
public class RadarData {

    private final List<String> xVals;

    public RadarData(List<String> xVals) {
        this.xVals = xVals;
    }

    public int getXValCount() {
        return xVals == null ? 0 : xVals.size();
    }
}
