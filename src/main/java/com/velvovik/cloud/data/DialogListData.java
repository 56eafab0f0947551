/*
 * Parses a dialog-list response Bundle into a DialogListData that carries the response code and
 * either the parsed dialogs or the server's error fields.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogListData extends BaseData {

    ArrayList<DialogData> dialogs;

    public ArrayList<DialogData> getDialogs() {
        return dialogs;
    }

    public void setDialogs(ArrayList<DialogData> dialogs) {
        this.dialogs = dialogs;
    }

    public static DialogListData fromBundle(Bundle bundle) {

        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            // response is missing or not valid JSON
        }
        // Returns null rather than an empty result when the response string is missing or not a
        // JSON object, so callers must check for null before reading the code.
        DialogListData resultData = null;

        if (json != null) {
            resultData = new DialogListData();
            int code = bundle.getInt("code");
            resultData.setCode(code);

            // Only code 200 reads the list key; any other code reads error_code and error_msg
            // instead and leaves dialogs null.
            if (code == 200) {

                JSONArray jarr = json.optJSONArray("list");

                ArrayList<DialogData> dialogs = new ArrayList<>();

                // A missing list key gives an empty list rather than null.
                if (jarr != null) {
                    for (int i = 0; i < jarr.length(); i++) {
                        dialogs.add(DialogData.fromJson(jarr.optJSONObject(i)));
                    }
                }

                resultData.setDialogs(dialogs);

            } else {
                resultData.setErrorCode(json.optInt("error_code"));
                resultData.setErrorMsg(json.optString("error_msg"));
            }
        }

        return resultData;
    }
}
