/*
 * Reads a list of URL strings out of a response bundle and sets the status code and, on failure,
 * the server's error code and message.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlListData extends BaseData {
    private String[] urls;

    public String[] getUrls() {
        return urls;
    }

    /**
     * All parsing happens here. On 200, "uris" is preferred when present, otherwise "urls" is
     * read; with neither key, or with unparsable text, urls stays null. Each element is read with
     * optString, so a value that is not a string comes back as its text form.
     */
    public UrlListData(Bundle response) {
        int code = response.getInt("code");
        setCode(code);
        JSONObject obj = null;
        try {
            obj = new JSONObject(response.getString("response"));
        } catch (Exception e) {
        }

        if (obj != null) {
            if (code == 200) {
                if (obj.has("uris")) {
                    JSONArray array = obj.optJSONArray("uris");
                    String[] l = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        l[i] = array.optString(i);
                    }
                    this.urls = l;
                } else if (obj.has("urls")) {
                    JSONArray array = obj.optJSONArray("urls");
                    String[] l = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        l[i] = array.optString(i);
                    }
                    this.urls = l;
                }
            } else {
                setErrorCode(obj.optInt("error_code"));
                setErrorMsg(obj.optString("error_msg"));
            }
        }
    }
}
