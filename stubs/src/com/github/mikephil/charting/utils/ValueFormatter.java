// Stands in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.utils).
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
