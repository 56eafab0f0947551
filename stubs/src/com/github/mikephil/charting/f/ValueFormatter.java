// Stands in for MPAndroidChart's ValueFormatter (utils package, obfuscated f).
package com.github.mikephil.charting.f;

public interface ValueFormatter {

    /**
     * getFormattedValue(float)
     */
    String a(float value);
}
