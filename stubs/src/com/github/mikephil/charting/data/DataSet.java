// Stands in for MPAndroidChart's DataSet<T> (com.github.mikephil.charting.data), as the type SelectionDetail holds.
package com.github.mikephil.charting.data;

/**
 * Holds no entries or colors here, unlike MPAndroidChart.
 */
public abstract class DataSet<T> {
}
