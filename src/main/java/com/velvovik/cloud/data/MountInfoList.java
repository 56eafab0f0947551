/*
 * Turns a response bundle, made of an HTTP code and a JSON body, into a list of MountInfo2
 * entries. Each entry of the body's list array is built by MountInfo2.fromJson.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MountInfoList extends BaseData {
    private ArrayList<MountInfo2> mountInfos;

    /**
     * Returns null when the response is not a JSON object. A non-200 code yields an empty list,
     * not error fields.
     */
    public static MountInfoList fromBundle(Bundle bundle) {

        MountInfoList response = null;
        MountInfoList infoList = new MountInfoList();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject != null) {
            int code = bundle.getInt("code");
            infoList.setCode(code);
            if (code == HttpURLConnection.HTTP_OK) {
                JSONArray mounts = jsonObject.optJSONArray("list");
                ArrayList<MountInfo2> mounts2List = new ArrayList<>();

                if (mounts != null) {
                    for (int i = 0; i < mounts.length(); i++) {
                        // Entries that are not JSON objects give null from optJSONObject and then
                        // from fromJson, so they are skipped.
                        MountInfo2 mount = MountInfo2.fromJson(mounts.optJSONObject(i));
                        if (mount != null) {
                            mounts2List.add(mount);
                        }
                    }

                }
                // A 200 response with no list array still gets an empty, non-null list.
                infoList.setMountInfos(mounts2List);
            } else {
                infoList.setMountInfos(new ArrayList<MountInfo2>());
            }
            response = infoList;
        }

        return response;
    }

    public ArrayList<MountInfo2> getMountInfos() {
        return mountInfos;
    }

    public void setMountInfos(ArrayList<MountInfo2> mountInfos) {
        this.mountInfos = mountInfos;
    }
}
