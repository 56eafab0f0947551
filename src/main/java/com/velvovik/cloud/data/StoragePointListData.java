/*
 * Parses a storage point list response bundle into a result that carries the status code and the
 * parsed entries.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoragePointListData extends BaseData {

    private ArrayList<StoragePointData> list;

    /**
     * Unparsable text prints the stack trace and returns null. On 200 each element goes through
     * StoragePointData.parseFromJson, and elements that are not objects are skipped. Any other
     * code yields an empty list, and no error code or message is read.
     */
    public static StoragePointListData parseResponse(Bundle response) {
        JSONObject json = null;
        try {
            json = new JSONObject(response.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json != null) {
            StoragePointListData data = new StoragePointListData();

            int code = response.getInt("code");
            data.setCode(code);
            if (code == 200) {
                JSONArray array = json.optJSONArray("list");
                ArrayList<StoragePointData> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    StoragePointData member = StoragePointData.parseFromJson(array.optJSONObject(i));
                    if (member != null) {
                        list.add(member);
                    }
                }

                data.setList(list);
            } else {
                data.setList(new ArrayList<StoragePointData>());
            }

            return data;
        }

        return null;
    }

    public ArrayList<StoragePointData> getList() {
        return list;
    }

    public void setList(ArrayList<StoragePointData> list) {
        this.list = list;
    }
}
