/*
 * Holds a single shortcut: type, value, hash and dateline. create(JSONObject) reads one bare
 * object with no status handling. create(Bundle) reads a full response, storing "code" and either
 * the shortcut fields on 200 or error_code and error_msg otherwise. Missing keys become 0 or "".
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseResponse;

import org.json.JSONObject;

public class ShortCutsData extends BaseResponse {
    private int type;
    private int value;
    private String hash;
    /**
     * Kept as a primitive long while the getter and setter use Long. setDateline unboxes its
     * argument, so passing null throws NullPointerException.
     */
    private long dateline;

    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";
    private static final String KEY_HASH = "hash";
    private static final String KEY_DATELINE = "dateline";

    public ShortCutsData() {
    }

    public ShortCutsData(int type, int value, String hash, long dateline) {
        this.type = type;
        this.value = value;
        this.hash = hash;
        this.dateline = dateline;
    }


    /**
     * Used for bare objects, so no response code is set. A missing key gives 0 for the ints and
     * dateline and "" for the hash, and null input gives null.
     */
    public static ShortCutsData create(JSONObject json) {
        if (json == null) return null;
        ShortCutsData d = new ShortCutsData();
        d.setType(json.optInt(KEY_TYPE));
        d.setValue(json.optInt(KEY_VALUE));
        d.setHash(json.optString(KEY_HASH));
        d.setDateline(json.optLong(KEY_DATELINE));
        return d;
    }

    /**
     * Unparseable response text is swallowed and gives null; on other codes the shortcut fields
     * keep their defaults.
     */
    public static ShortCutsData create(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        ShortCutsData shortCutsData = new ShortCutsData();
        int code = bundle.getInt("code");
        shortCutsData.setCode(code);

        if (code == 200) {
            shortCutsData.setType(jsonObject.optInt(KEY_TYPE));
            shortCutsData.setValue(jsonObject.optInt(KEY_VALUE));
            shortCutsData.setHash(jsonObject.optString(KEY_HASH));
            shortCutsData.setDateline(jsonObject.optLong(KEY_DATELINE));
        } else {
            shortCutsData.setErrorCode(jsonObject.optInt("error_code"));
            shortCutsData.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return shortCutsData;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Long getDateline() {
        return dateline;
    }

    public void setDateline(Long dateline) {
        this.dateline = dateline;
    }
}
