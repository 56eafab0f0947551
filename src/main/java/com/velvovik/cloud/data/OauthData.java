/*
 * Parses a token response bundle into a plain holder. On code 200 it keeps the access and refresh
 * tokens, the expiry, the dateline and the device count; otherwise it keeps the error and its
 * description. The bundle supplies the JSON body under "response" and the status under "code".
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import org.json.JSONObject;

public class OauthData {
    /**
     * 返回码
     */
    private int code = 0;

    private String accessToken;//access_token
    private int expiresIn;//过期秒数
    private String refreshToken;//refresh_token
    private String errorDescription;
    private String error;
    /**
     * Raw value of "dateline" read as a long, with no unit conversion applied.
     */
    private long dateline;
    private int deviceCount;

    /**
     * Parse failures, including a null bundle, are swallowed and return null. Only a parsed body
     * yields an instance, and its code is stored whatever its value.
     */
    public static OauthData fromBundle(Bundle bundle) {
        OauthData data = null;
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json != null) {
            data = new OauthData();
            int code = bundle.getInt("code");
            data.setCode(code);
            if (code == 200) {
                // Absent keys do not cause a failure: optString returns a default string, and
                // optInt or optLong return 0.
                data.setAccessToken(json.optString("access_token"));
                data.setExpiresIn(json.optInt("expires_in"));
                data.setRefreshToken(json.optString("refresh_token"));
                data.setDateline(json.optLong("dateline"));
                data.setDeviceCount(json.optInt("device_count"));
            } else {
                // On any other code the token fields stay null and only the two error strings are
                // read.
                data.setErrorDescription(json.optString("error_description"));
                data.setError(json.optString("error"));
            }
        }
        return data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String token) {
        this.refreshToken = token;
    }


    public void setDeviceCount(int count) {
        this.deviceCount = count;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        return "OauthData [code=" + code + ", errorDesc=" + errorDescription + ", token=" + accessToken + "]";
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public int getDeviceCount() {
        return deviceCount;
    }
}
