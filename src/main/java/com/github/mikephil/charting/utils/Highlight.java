/*
 * Identifies a highlighted value by x index, data set index and stack index, and compares two
 * highlights field by field.
 */
package com.github.mikephil.charting.utils;

/**
 * Object storing information about a highlighted value in a chart, e.g. 
 * the position in the data array.
 */
public class Highlight {

    private int xIndex;
    private int dataSetIndex;
    /**
     * Starts at -1 and nothing in this class changes it, so two highlights built by the
     * constructor are equal when both indices match.
     */
    private int stackIndex = -1;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }
    
    public int getDataSetIndex() {
        return dataSetIndex;
    }
    
    public int getXIndex() {
        return xIndex;
    }

    /**
     * A null argument gives false.
     */
    public boolean isEqual(Highlight h) {

        if (h != null) {

            if (dataSetIndex == h.dataSetIndex && xIndex == h.xIndex && stackIndex == h.stackIndex) {
                return true;
            }
        }

        return false;
    }
    
    @Override
    public String toString() {
        
        return "Highlight, xIndex: " + xIndex + ", dataSetIndex: " + dataSetIndex
                + ", stackIndex (only stacked barentry): " + stackIndex;
    }

}
