package com.github.mikephil.charting.f;

import com.github.mikephil.charting.c.d;

/**
 * Plain holder with public fields that callers may change after construction.
 */
public class SelectionDetail {

    public float x;
    public int dataSetIndex;
    public d<?> dataSet;

    public SelectionDetail(float x, int dataSetIndex, d<?> dataSet) {

        this.x = x;
        this.dataSetIndex = dataSetIndex;
        this.dataSet = dataSet;
    }
}
