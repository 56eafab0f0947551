/*
 * Turns one JSON error entry into a value object. fromJson fills every field, and callers then
 * read them through the getters, since there are no setters.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * A member the server could not add or change, from an "error_list" entry.
 */
public class MemberError {
    private int memberId;
    private String name = "";
    private int errorCode;
    private String errorMsg = "";

    /**
     * A missing key gives 0 for an id or code and an empty string for a text, because optInt and
     * optString fall back to those defaults.
     */
    public static MemberError fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        MemberError error = new MemberError();
        error.memberId = json.optInt("member_id");
        error.name = json.optString("member_name");
        error.errorCode = json.optInt("error_code");
        error.errorMsg = json.optString("error_msg");
        return error;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
