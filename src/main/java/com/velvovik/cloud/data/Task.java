/*
 * Base for work items that holds a value string and a TaskType, both fixed at construction with no
 * setters.
 */
package com.velvovik.cloud.data;

abstract public class Task {

    private TaskType type;
    private String value;

    public Task(String value, TaskType taskType) {
        this.value = value;
        this.type = taskType;
    }

    public String getValue() {
        return value;
    }

    public TaskType getType() {
        return type;
    }


    /**
     * Four kinds of task; subclasses add either an index and label or a key.
     */
    public enum TaskType {
        UPLOAD_FILE_LIST,
        UPLOAD_DIALOG_MESSAGE,
        CACHE_FILE_LIST,
        CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG
    }
}
