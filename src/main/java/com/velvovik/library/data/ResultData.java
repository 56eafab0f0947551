/*
 * Wraps a whole reply body as a JSONObject for callers that read its fields themselves.
 */
package com.velvovik.library.data;

import android.os.Bundle;

import org.json.JSONObject;

public class ResultData extends BaseData {
    private JSONObject json;

    /**
     * Returns null when the reply body is missing or is not a JSON object.
     */
    public static ResultData create(Bundle bundle) {
        // readBundle sets code, and the error fields when the status is not 200, before the body
        // is checked; when the body fails, that object is dropped.
        ResultData data = new ResultData();
        data.json = data.readBundle(bundle);
        if (data.json == null) {
            return null;
        }
        return data;
    }

    public JSONObject getJson() {
        return json;
    }
}
