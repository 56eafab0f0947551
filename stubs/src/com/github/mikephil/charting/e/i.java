// Stands in for MPAndroidChart's YAxisRenderer (renderer package, obfuscated e.i): the paints and axis its subclasses draw with, and the four steps they supply.
package com.github.mikephil.charting.e;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.b.YAxis;
import com.github.mikephil.charting.f.Transformer;
import com.github.mikephil.charting.f.ViewPortHandler;

public abstract class i {

    /** label paint */
    protected Paint c;
    /** limit line paint */
    protected Paint e;
    /** the axis drawn */
    protected YAxis f;

    public i(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer transformer) {
        f = yAxis;
        c = new Paint(Paint.ANTI_ALIAS_FLAG);
        e = new Paint(Paint.ANTI_ALIAS_FLAG);
        e.setStyle(Paint.Style.STROKE);
    }

    /**
     * computeAxis(float, float)
     */
    public abstract void a(float min, float max);

    /**
     * computeAxisValues(float, float)
     */
    protected abstract void b(float min, float max);

    /**
     * renderAxisLabels(Canvas)
     */
    public abstract void a(Canvas canvas);

    /**
     * renderLimitLines(Canvas)
     */
    public abstract void b(Canvas canvas);
}
