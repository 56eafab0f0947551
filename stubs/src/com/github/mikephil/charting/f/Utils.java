// Stands in for MPAndroidChart's Utils (utils package, obfuscated f).
package com.github.mikephil.charting.f;

import android.graphics.PointF;

public class Utils {

    /**
     * roundToNextSignificant(double): the number rounded to its first significant digit,
     * e.g. 0.0347 gives 0.03 and 271 gives 300.
     */
    public static float a(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) {
            return 0f;
        }
        double digits = Math.ceil(Math.log10(Math.abs(number)));
        double magnitude = Math.pow(10, 1 - (int) digits);
        return (float) (Math.round(number * magnitude) / magnitude);
    }

    /**
     * nextUp(double): the next double above d.
     */
    public static double b(double d) {
        return Math.nextUp(d);
    }

    /**
     * getPosition(PointF, float, float): the point dist away from center at the angle in degrees.
     */
    public static PointF a(PointF center, float dist, float angle) {
        return new PointF((float) (center.x + dist * Math.cos(Math.toRadians(angle))),
                (float) (center.y + dist * Math.sin(Math.toRadians(angle))));
    }
}
