// Stands in for MPAndroidChart's Utils (com.github.mikephil.charting.utils).
package com.github.mikephil.charting.utils;

import android.graphics.PointF;

public class Utils {

    /**
     * The number rounded to its first significant digit,
     * e.g. 0.0347 gives 0.03 and 271 gives 300.
     */
    public static float roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) {
            return 0f;
        }
        double digits = Math.ceil(Math.log10(Math.abs(number)));
        double magnitude = Math.pow(10, 1 - (int) digits);
        return (float) (Math.round(number * magnitude) / magnitude);
    }

    /**
     * The next double above d.
     */
    public static double nextUp(double d) {
        return Math.nextUp(d);
    }

    /**
     * The point dist away from center at the angle in degrees.
     */
    public static PointF getPosition(PointF center, float dist, float angle) {
        return new PointF((float) (center.x + dist * Math.cos(Math.toRadians(angle))),
                (float) (center.y + dist * Math.sin(Math.toRadians(angle))));
    }
}
