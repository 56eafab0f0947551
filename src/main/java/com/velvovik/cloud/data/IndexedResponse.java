/*
 * Wraps a Bundle response with the index of the request it answers, so that results of several
 * requests can be matched back. fromBundle returns null when "response" is not a JSON object, and
 * copies error_code and error_msg for any code other than 200.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class IndexedResponse extends BaseData {

    private int index;

    public static IndexedResponse fromBundle(Bundle bundle, int index) {
        IndexedResponse data = new IndexedResponse();

        JSONObject json = null;

        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        // Code and index are set only after the JSON parses; otherwise no object is returned.
        if (json != null) {
            int code = bundle.getInt("code");
            data.setCode(code);
            data.setIndex(index);

            if (code != 200) {
                data.setErrorCode(json.optInt("error_code"));
                data.setErrorMsg(json.optString("error_msg"));
            }

        } else {
            return null;
        }

        return data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
