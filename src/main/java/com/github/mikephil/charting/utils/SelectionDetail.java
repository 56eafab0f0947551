/*
 * Bundles a selection's x value, its data set index and the data set itself as public mutable
 * fields, set by the constructor.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.DataSet;

public class SelectionDetail {

    public float x;
    public int dataSetIndex;
    public DataSet<?> dataSet;

    public SelectionDetail(float x, int dataSetIndex, DataSet<?> dataSet) {

        this.x = x;
        this.dataSetIndex = dataSetIndex;
        this.dataSet = dataSet;
    }
}
