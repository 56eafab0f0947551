/*
 * Turns a group list response bundle into a result that carries the status code and either the
 * parsed groups or the server's error code and message. fromGroups wraps a list that is already
 * built and sets no code.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListData extends BaseData {

    public ArrayList<GroupData> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<GroupData> groups) {
        this.groups = groups;
    }

    public ArrayList<GroupData> groups;

    /**
     * Unparsable text gives null. On 200 a missing "list" gives an empty list. Each element goes
     * through GroupData.parseFromJson and is added without a null check, so an element that is not
     * an object leaves a null entry.
     */
    public static GroupListData parseResponse(Bundle response) {
        JSONObject json = null;
        try {
            json = new JSONObject(response.getString("response"));
        } catch (Exception e) {
        }
        if (json != null) {
            GroupListData data = new GroupListData();
            int code = response.getInt("code");
            data.setCode(code);
            if (code == 200) {
                JSONArray groupsJson = json.optJSONArray("list");

                ArrayList<GroupData> groups = new ArrayList<>();
                if (groupsJson != null) {
                    for (int i = 0; i < groupsJson.length(); i++) {
                        GroupData morder;

                        JSONObject groupJson = groupsJson.optJSONObject(i);
                        morder = GroupData.parseFromJson(groupJson);

                        groups.add(morder);
                    }
                }
                data.setGroups(groups);
            } else {
                data.setErrorCode(json.optInt("error_code"));
                data.setErrorMsg(json.optString("error_msg"));
            }
            return data;
        }
        return null;
    }

    public static GroupListData fromGroups(ArrayList<GroupData> groups) {
        GroupListData data = new GroupListData();
        data.setGroups(groups);
        return data;
    }
}
