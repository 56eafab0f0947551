/*
 * Parses a member-list response Bundle into MemberInfo2 entries from "list" and MemberError
 * entries from "error_list". It returns null when "response" is not a JSON object; otherwise it
 * sets the code. On 200 both lists are set to non-null lists, which may be empty; on other codes
 * error_code and error_msg are copied and both lists stay null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListData2 extends BaseData {

    private ArrayList<MemberInfo2> members;
    private ArrayList<MemberError> errorMembers;

    public static MemberListData2 fromBundle(Bundle bundle) {
        JSONObject json = null;
        MemberListData2 memberListData = null;

        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (json != null) {
            memberListData = new MemberListData2();

            int code = bundle.getInt("code");
            memberListData.setCode(code);

            if (code == 200) {

                JSONArray array = null;
                // A missing or non-array "list" gives an empty members list.
                array = json.optJSONArray("list");
                ArrayList<MemberInfo2> members = new ArrayList<MemberInfo2>();

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // A non-object entry passes null to MemberInfo2.fromJson, which returns
                        // null, and that null is added as is, so positions match the array.
                        members.add(MemberInfo2.fromJson(array.optJSONObject(i)));
                    }
                }

                memberListData.setMembers(members);

                JSONArray errorMemberArray = null;
                try {
                    // getJSONArray throws when "error_list" is missing; that case is logged and
                    // falls through to an empty error list.
                    errorMemberArray = json.getJSONArray("error_list");
                } catch (JSONException e) {
                    Logger.error("RelativeMemberListData", "json parse exception:" + e.getMessage());
                }

                if (errorMemberArray != null) {
                    ArrayList<MemberError> errorMembers = new ArrayList<MemberError>();

                    for (int i = 0; i < errorMemberArray.length(); i++) {
                        MemberError mrd = MemberError.fromJson(errorMemberArray.optJSONObject(i));

                        // Only non-null results from MemberError.fromJson are kept.
                        if (mrd != null) errorMembers.add(mrd);
                    }

                    memberListData.setErrorMembers(errorMembers);
                } else {
                    memberListData.setErrorMembers(new ArrayList<MemberError>());
                }


            } else {
                memberListData.setErrorCode(json.optInt("error_code"));
                memberListData.setErrorMsg(json.optString("error_msg"));
            }
        }

        return memberListData;
    }

    public ArrayList<MemberInfo2> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<MemberInfo2> members) {
        this.members = members;
    }

    public ArrayList<MemberError> getErrorMembers() {
        return errorMembers;
    }

    public void setErrorMembers(ArrayList<MemberError> errorMembers) {
        this.errorMembers = errorMembers;
    }

}
