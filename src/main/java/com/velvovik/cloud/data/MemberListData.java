/*
 * Turns a member-list response bundle into a list of members. The JSON text under "response" is
 * parsed and the status under "code" is stored. On 200, each object in "list" becomes a MemberData
 * through MemberData.create(JSONObject), and null results are skipped. Other codes store
 * error_code and error_msg instead. entIdForSearch is not filled by parsing and is set only
 * through its setter.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListData extends BaseResponse {

    public static final String KEY_MEMBERS = "list";

    private ArrayList<MemberData> list;
    private int entIdForSearch;

    public MemberListData() {

    }

    /**
     * Unparseable or missing response text is swallowed and gives null.
     */
    public static MemberListData create(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        MemberListData memberListData = new MemberListData();
        int code = bundle.getInt("code");
        memberListData.setCode(code);

        if (code == 200) {
            try {
                // getJSONArray throws JSONException when "list" is missing or is not an array. The
                // catch below turns that into an empty list.
                JSONArray jsonArray = jsonObject.getJSONArray(KEY_MEMBERS);
                if (jsonArray != null) {
                    ArrayList<MemberData> temp = new ArrayList<MemberData>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MemberData m = MemberData.create(jsonArray.optJSONObject(i));
                        if (m != null) {
                            temp.add(m);
                        }
                    }

                    memberListData.setList(temp);
                } else {
                    memberListData.setList(new ArrayList<MemberData>());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                memberListData.setList(new ArrayList<MemberData>());
            }
        } else {
            memberListData.setErrorCode(jsonObject.optInt("error_code"));
            memberListData.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return memberListData;
    }

    public ArrayList<MemberData> getList() {
        return list;
    }

    public void setList(ArrayList<MemberData> list) {
        this.list = list;
    }

    public int getEntIdForSearch() {
        return entIdForSearch;
    }

    public void setEntIdForSearch(int entIdForSearch) {
        this.entIdForSearch = entIdForSearch;
    }
}
