/*
 * Parses a share-link response Bundle and pairs the returned "link" with the caller's targetId and
 * FileData3 target. It returns null when "response" is not a JSON object. Link, targetId and
 * target are stored only on code 200; otherwise error_msg and error_code are copied, link stays
 * null and targetId stays 0.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class ShareLinkData extends BaseData {

    private String link;
    private int targetId;
    private FileData3 target;

    public static ShareLinkData fromBundle(Bundle bundle, int targetId, FileData3 target) {
        JSONObject json = null;
        ShareLinkData shareData = null;

        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (json != null) {
            shareData = new ShareLinkData();
            int code = bundle.getInt("code");
            shareData.setCode(code);

            if (code == 200) {
                shareData.targetId = targetId;
                shareData.link = json.optString("link");
                shareData.target = target;
            } else {
                shareData.setErrorMsg(json.optString("error_msg"));
                shareData.setErrorCode(json.optInt("error_code"));
            }
        }

        return shareData;
    }


    public int getTargetId() {
        return targetId;
    }

    public String getLink() {
        return link;
    }

    public FileData3 getTarget() {
        return target;
    }
}
