/*
 * Turns a result bundle, holding a "response" JSON string and an integer "code", into a
 * ListResponse. On success its results hold parsed FileOperationData entries; otherwise its error
 * fields are filled.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.BaseData;

public class ListResponse extends BaseData {

    private ArrayList<FileOperationData> results;

    public static ListResponse fromBundle(Bundle bundle) {

        // data stays null until parsing succeeds; any exception while parsing is caught, so a null
        // bundle or an unparsable response returns null.
        ListResponse data = null;
        ListResponse infoData = new ListResponse();

        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json != null) {
            data = infoData;

            int code = bundle.getInt("code");
            infoData.setCode(code);

            // Only 200 counts as success. A missing "results" array gives an empty list, and
            // entries for which FileOperationData.fromJson returns null are dropped.
            if (code == 200) {

                JSONArray jsonResults = json.optJSONArray("results");

                ArrayList<FileOperationData> results = new ArrayList<FileOperationData>();

                if (jsonResults != null) {
                    for (int i = 0; i < jsonResults.length(); i++) {

                        JSONObject jsonResult = jsonResults.optJSONObject(i);
                        FileOperationData opData = FileOperationData.fromJson(jsonResult);
                        if (opData != null) {
                            results.add(opData);
                        }
                    }
                }

                infoData.setResults(results);
            } else {
                infoData.setErrorCode(json.optInt("error_code"));

                infoData.setErrorMsg(json.optString("error_msg"));
            }
        }

        return data;
    }

    public void setResults(ArrayList<FileOperationData> results) {
        this.results = results;
    }

}
