/*
 * Turns a file activity list response bundle into a result that carries the status code and either
 * the parsed entries or the server's error code and message. parseList stamps the caller's entId
 * on each entry, which FileActivityData needs for its avatar URL.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileActivityListData extends BaseData {
    private ArrayList<FileActivityData> list;

    public ArrayList<FileActivityData> getList() {
        return list;
    }

    public void setList(ArrayList<FileActivityData> list) {
        this.list = list;
    }

    /**
     * Unparsable response text yields null whatever the code is; the code is set first, but that
     * object is then discarded.
     */
    public static FileActivityListData parseResponse(Bundle response, int entId) {
        FileActivityListData orgListJson = new FileActivityListData();
        int code = response.getInt("code");
        orgListJson.setCode(code);
        JSONObject json = null;
        try {
            json = new JSONObject(response.getString("response"));
        } catch (Exception e) {
        }

        if (json != null) {
            if (code == 200) {
                orgListJson.setList(parseList(json, entId));
            } else {
                orgListJson.setErrorCode(json.optInt("error_code"));
                orgListJson.setErrorMsg(json.optString("error_msg"));
            }
            return orgListJson;
        }
        return null;
    }

    /**
     * Never returns null: a missing list gives an empty list, and elements that are not JSON
     * objects are skipped.
     */
    private static ArrayList<FileActivityData> parseList(JSONObject json, int entId) {
        JSONArray array = json.optJSONArray("list");
        ArrayList<FileActivityData> list = null;
        if (array != null) {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                FileActivityData param = FileActivityData.parseFromJson(array.optJSONObject(i));
                if (param != null) {
                    param.setEntId(entId);
                    list.add(param);
                }
            }
        } else {
            list = new ArrayList<>();
        }
        return list;
    }
}
