/*
 * Parses the logo-list reply from a Bundle into LibLogoData entries, following the same pattern as
 * the device list.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibLogoListData extends BaseData {

    public static final String KEY_LIST = "list";

    private ArrayList<LibLogoData> list;

    /**
     * Returns null when "response" is not a JSON object, after printing the stack trace. On code
     * 200 each element of "list" goes through LibLogoData.create, and non-object elements are
     * skipped. Any other code gives an empty list.
     */
    public static LibLogoListData create(Bundle args){
        LibLogoListData data = null;

        JSONObject jo = null;

        try {
            jo = new JSONObject(args.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(jo!=null){
            data = new LibLogoListData();

            int code = args.getInt("code");
            data.setCode(code);

            if(code == 200) {

                JSONArray jsonArray = jo.optJSONArray(KEY_LIST);

                ArrayList<LibLogoData> list  = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    LibLogoData libLogoData = LibLogoData.create(jsonArray.optJSONObject(i));
                    if (libLogoData != null) {
                        list.add(libLogoData);
                    }
                }

                data.setList(list);
            } else {
                data.setList(new ArrayList<LibLogoData>());
            }
        }

        return data;
    }

    public ArrayList<LibLogoData> getList() {
        return list;
    }

    public void setList(ArrayList<LibLogoData> list) {
        this.list = list;
    }
}
