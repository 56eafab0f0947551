// Stands in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), with the fields and methods YAxisRendererRadar uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.DefaultValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis {

    /** the label values */
    public float[] mEntries = new float[]{};
    /** how many of mEntries are in use */
    public int mEntryCount;
    /** decimals of the labels */
    public int mDecimals;
    public float mAxisMaximum;
    public float mAxisMinimum;
    public float mAxisRange;

    /**
     * These settings are fixed, with no setters as in MPAndroidChart's YAxis.
     */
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

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isShowOnlyMinMaxEnabled() {
        return showOnlyMinMax;
    }

    /**
     * NaN while no maximum is set.
     */
    public float getAxisMaxValue() {
        return customAxisMax;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return drawTopYLabelEntry;
    }

    /**
     * The entry at index with mDecimals decimals, "" outside the entries.
     */
    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntries.length) {
            return "";
        }
        // Always uses DefaultValueFormatter, where MPAndroidChart uses the axis's settable
        // formatter.
        return new DefaultValueFormatter(mDecimals).getFormattedValue(mEntries[index]);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
