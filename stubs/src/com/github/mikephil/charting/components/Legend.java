// Stands in for MPAndroidChart 2.1's Legend (com.github.mikephil.charting.components). Sizes are in dp.
package com.github.mikephil.charting.components;

public class Legend {

    /**
     * Only two of MPAndroidChart's legend positions exist in this stub.
     */
    public enum LegendPosition {
        BELOW_CHART_LEFT, RIGHT_OF_CHART_CENTER
    }

    /**
     * MPAndroidChart's LINE form is absent here.
     */
    public enum LegendForm {
        SQUARE, CIRCLE
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private LegendForm form = LegendForm.SQUARE;
    private boolean enabled = true;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public LegendForm getForm() {
        return form;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}
