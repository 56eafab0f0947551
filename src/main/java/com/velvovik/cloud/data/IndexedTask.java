/*
 * Task variant that also carries an integer index and a label, both set once in the constructor
 * and exposed read-only.
 */
package com.velvovik.cloud.data;

public class IndexedTask extends Task{

    private int index;
    private String label;

    public IndexedTask(int index, String label, String value, TaskType taskType){
        super(value, taskType);
        this.index = index;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }
}
