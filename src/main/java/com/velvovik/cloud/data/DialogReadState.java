/*
 * Built only through create from a JSON object. The fields have no setters, so a state is fixed
 * once parsed.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * The read state of one dialog: up to which message dateline it was read, and the version
 * dateline of that state.
 */
public class DialogReadState {
    private String dialogId = "";
    private String readDateline = "";
    private long dateline;

    /**
     * A null object gives an empty state.
     */
    public static DialogReadState create(JSONObject json) {
        DialogReadState state = new DialogReadState();
        if (json == null) {
            return state;
        }
        // Missing keys give empty strings and 0, the same as a null object.
        state.dialogId = json.optString("dialog_id");
        state.readDateline = json.optString("read_dateline");
        state.dateline = json.optLong("dateline");
        return state;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getReadDateline() {
        return readDateline;
    }

    public long getDateline() {
        return dateline;
    }
}
