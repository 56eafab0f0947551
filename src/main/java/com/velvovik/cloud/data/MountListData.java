/*
 * Parses a mount-list response Bundle into MountInfo objects from its "list" array. It returns
 * null when "response" is not a JSON object. On code 200 mounts is a non-null list, empty when
 * "list" is absent; on other codes error_code and error_msg are copied and mounts stays null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MountListData extends BaseData {

    private ArrayList<MountInfo> mounts;

    public static MountListData fromBundle(Bundle bundle) {
        JSONObject json = null;
        MountListData mountListData = null;

        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (json != null) {
            mountListData = new MountListData();
            int code = bundle.getInt("code");
            mountListData.setCode(code);

            if (code == 200) {
                JSONArray array = null;
                array = json.optJSONArray("list");
                ArrayList<MountInfo> mounts = new ArrayList<MountInfo> ();

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // A non-object entry gives null from optJSONObject, and MountInfo.fromJson
                        // returns null for it; that null is added, so list positions match the
                        // array.
                        mounts.add(MountInfo.fromJson(array.optJSONObject(i)));
                    }
                }
                mountListData.setMounts(mounts);
            } else {
                mountListData.setErrorCode(json.optInt("error_code"));
                mountListData.setErrorMsg(json.optString("error_msg"));
            }


        }

        return mountListData;
    }

    public ArrayList<MountInfo> getMounts() {
        return mounts;
    }

    public void setMounts(ArrayList<MountInfo> mounts) {
        this.mounts = mounts;
    }
}
