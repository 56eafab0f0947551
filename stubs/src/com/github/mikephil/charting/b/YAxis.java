// Stands in for MPAndroidChart's YAxis (components package, obfuscated b); fields and methods carry the obfuscated names YAxisRendererRadar uses.
package com.github.mikephil.charting.b;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.f.DefaultValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis {

    /** entries: the label values */
    public float[] m = new float[]{};
    /** entryCount: how many of m are in use */
    public int n;
    /** decimals of the labels */
    public int o;
    /** axisMaximum */
    public float w;
    /** axisMinimum */
    public float x;
    /** axisRange */
    public float y;

    private final int labelCount = 6;
    private final boolean showOnlyMinMax = false;
    private final float customAxisMax = Float.NaN;
    private final boolean enabled = true;
    private final boolean drawLabels = true;
    private final Typeface typeface = null;
    private final float textSize = 10f;
    private final int textColor = Color.BLACK;
    private final boolean drawTopYLabelEntry = true;
    private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

    /**
     * getLabelCount()
     */
    public int l() {
        return labelCount;
    }

    /**
     * isShowOnlyMinMaxEnabled()
     */
    public boolean m() {
        return showOnlyMinMax;
    }

    /**
     * getAxisMaxValue(): NaN while no maximum is set.
     */
    public float q() {
        return customAxisMax;
    }

    /**
     * isEnabled()
     */
    public boolean h() {
        return enabled;
    }

    /**
     * isDrawLabelsEnabled()
     */
    public boolean a() {
        return drawLabels;
    }

    /**
     * getTypeface()
     */
    public Typeface e() {
        return typeface;
    }

    /**
     * getTextSize()
     */
    public float f() {
        return textSize;
    }

    /**
     * getTextColor()
     */
    public int g() {
        return textColor;
    }

    /**
     * isDrawTopYLabelEntryEnabled()
     */
    public boolean k() {
        return drawTopYLabelEntry;
    }

    /**
     * getFormattedLabel(int): the entry at index with o decimals, "" outside the entries.
     */
    public String a(int index) {
        if (index < 0 || index >= m.length) {
            return "";
        }
        return new DefaultValueFormatter(o).a(m[index]);
    }

    /**
     * getLimitLines()
     */
    public List<LimitLine> b() {
        return limitLines;
    }
}
