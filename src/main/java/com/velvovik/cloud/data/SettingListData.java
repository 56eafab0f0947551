/*
 * Turns a settings response bundle into a list of SettingData entries. It uses the same pattern as
 * the other list responses: parse the JSON under "response", store "code", and on 200 convert each
 * object in "list", skipping nulls. A missing list becomes empty, and other codes store error
 * fields. getPreviewArrayMap later reads the preview_format entry from that list into a
 * key-to-strings map.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingListData extends BaseResponse {

    public static final String KEY_LIST = "list";
    public static final String KEY_PREVIEW_FORMAT = "preview_format";

    private ArrayList<SettingData> list;

    private HashMap<String, String[]> previewArrayMap;

    public static SettingListData create(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        SettingListData settingListData = new SettingListData();
        int code = bundle.getInt("code");
        settingListData.setCode(code);

        if (code == 200) {
            // optJSONArray gives null instead of throwing when "list" is missing, which the else
            // branch turns into an empty list.
            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
            if (jsonArray != null) {
                ArrayList<SettingData> temp = new ArrayList<SettingData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    SettingData data = SettingData.create(jsonArray.optJSONObject(i));
                    if (data != null) {
                        temp.add(data);
                    }
                }

                settingListData.setList(temp);
            } else {
                settingListData.setList(new ArrayList<SettingData>());
            }
        } else {
            settingListData.setErrorCode(jsonObject.optInt("error_code"));
            settingListData.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return settingListData;
    }

    public void setList(ArrayList<SettingData> list) {
        this.list = list;
    }

    public ArrayList<SettingData> getList() {
        return list;
    }

    /**
     * Built once and then cached. It finds the first entry whose setting is "preview_format" and
     * parses its property as a JSON object whose values are arrays, converting each array to a
     * String[]. For example, {"a":["x","y"]} gives "a" mapped to {"x","y"}. It stays null when the
     * list is null, no entry matches or parsing fails, and each later call then tries again.
     */
    public HashMap<String, String[]> getPreviewArrayMap() {
        if (previewArrayMap == null && list != null) {
            for (SettingData data : list) {
                if (data.getSetting().equals(KEY_PREVIEW_FORMAT)) {
                    try {
                        JSONObject object = new JSONObject(data.getProperty());
                        Iterator<String> iterator = object.keys();
                        // Created only after the property text parses, so a parse failure leaves
                        // the map null.
                        previewArrayMap = new HashMap();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONArray array = object.optJSONArray(key);
                            String[] strings = new String[array.length()];
                            for (int i=0; i<array.length(); i++) {
                                strings[i] = array.optString(i);
                            }

                            previewArrayMap.put(key, strings);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only the first matching entry is used, even if its property failed to parse.
                    break;
                }
            }
        }

        return previewArrayMap;
    }
}
