/*
 * Keeps a reply's parsed status fields plus a free object slot, and gives subclasses readBundle to
 * fill those fields from a Bundle. A subclass's factory calls readBundle first, keeps the JSON
 * body it returns, and reads its own fields from that body; ResultData works this way.
 */
package com.velvovik.library.data;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the parsed replies. Parsers read "code" (the HTTP status) and the body from "response";
 * on a status other than 200 only error_code and error_msg are taken from the body.
 */
public class BaseData extends BaseResponse {
    /**
     * A free slot for whatever result object a caller attaches; readBundle never touches it.
     */
    protected Object obj;

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * Sets code from the bundle and, when the status is not 200, the error fields from the body.
     * Returns the body, or null when it is missing or is not a JSON object.
     */
    protected JSONObject readBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        code = bundle.getInt("code");
        String response = bundle.getString("response");
        if (response == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }
        if (code != 200) {
            error_code = json.optInt("error_code");
            error_msg = json.optString("error_msg");
        }
        return json;
    }
}
