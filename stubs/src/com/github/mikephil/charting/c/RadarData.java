// Stands in for MPAndroidChart's RadarData (data package, obfuscated c), as RadarChart.getData() returns it.
package com.github.mikephil.charting.c;

import java.util.List;

public class RadarData {

    private final List<String> xVals;

    public RadarData(List<String> xVals) {
        this.xVals = xVals;
    }

    /**
     * getXValCount()
     */
    public int i() {
        return xVals == null ? 0 : xVals.size();
    }
}
