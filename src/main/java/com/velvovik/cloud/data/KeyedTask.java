/*
 * Task variant that pairs its value and type with a string key fixed at construction.
 */
package com.velvovik.cloud.data;

public class KeyedTask extends Task {

    private String key;

    public KeyedTask(String key, String value, TaskType taskType) {

        super(value, taskType);

        this.key = key;

    }

    public String getKey() {
        return this.key;
    }
}
