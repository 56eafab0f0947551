/*
 * Parses the server settings response into access flags for links and client login options.
 * fromBundle reads the code and body from a bundle, and fromJson treats a bare string as a
 * successful reply. Both hand off to parse, which reads the nested client_setting object and the
 * link_access_control array. The original text is kept in rawJson only on success.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSetting extends BaseData {
    /**
     * The four link-access flags stay false unless the link_access_control array is present and
     * lists them.
     */
    private boolean allAccess = false;
    private boolean libAccess = false;
    private boolean passwordAccess = false;
    private boolean linkAccessControlSet = false;

    private String source;
    private boolean useCustomLoginUrl;
    private String customLoginUrl;
    private String loginWithSlash;
    private boolean forceHttp;

    private String rawJson;

    public boolean isLinkAccessControlSet() {
        return linkAccessControlSet;
    }

    public void setLinkAccessControlSet(boolean linkAccessControlSet) {
        this.linkAccessControlSet = linkAccessControlSet;
    }

    public boolean isAllAccess() {
        return allAccess;
    }

    public void setAllAccess(boolean allAccess) {
        this.allAccess = allAccess;
    }

    public boolean isLibAccess() {
        return libAccess;
    }

    public void setLibAccess(boolean libAccess) {
        this.libAccess = libAccess;
    }

    public boolean isPasswordAccess() {
        return passwordAccess;
    }

    public void setPasswordAccess(boolean passwordAccess) {
        this.passwordAccess = passwordAccess;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isUseCustomLoginUrl() {
        return useCustomLoginUrl;
    }

    public void setUseCustomLoginUrl(boolean useCustomLoginUrl) {
        this.useCustomLoginUrl = useCustomLoginUrl;
    }

    public String getCustomLoginUrl() {
        return customLoginUrl;
    }

    public void setCustomLoginUrl(String customLoginUrl) {
        this.customLoginUrl = customLoginUrl;
    }

    public String getLoginWithSlash() {
        return loginWithSlash;
    }

    public void setLoginWithSlash(String loginWithSlash) {
        this.loginWithSlash = loginWithSlash;
    }

    /**
     * Returns null when the response string is missing or is not a JSON object. The string is
     * parsed again inside parse.
     */
    public static ServerSetting fromBundle(Bundle bundle) {
        ServerSetting response = null;
        JSONObject jsonObject = null;
        String jsonStr = null;
        try {
            jsonStr = bundle.getString("response");
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception ignored) {
        }

        if (jsonObject != null) {
            int code = bundle.getInt("code");
            response = parse(jsonStr, code);
        }
        return response;
    }

    public static ServerSetting fromJson(String jsonStr){
        // Fixed at 200, so the success branch always runs for stored JSON.
        int code = 200; //此处要求必须成功
        return parse(jsonStr, code);
    }

    /**
     * Returns null for text that is not JSON. It also returns null on a 200 reply whose
     * client_setting is absent or not an object, which drops the whole result.
     */
    private static ServerSetting parse(String jsonStr, int code) {
        ServerSetting response = null;
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {}

        if (jsonObject != null) {
            response = new ServerSetting();
            response.setCode(code);

            if (code == HttpURLConnection.HTTP_OK) {
                response.setSource(jsonObject.optString("source"));

                // optString gives a nested object as its JSON text and gives an empty string when
                // the key is missing, and the empty string makes the next parse throw.
                String clientSettingJson = jsonObject.optString("client_setting");
                JSONObject clientSettingJsonObject = null;
                try {
                    clientSettingJsonObject = new JSONObject(clientSettingJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(clientSettingJsonObject == null) return null;

                // Only the value 1 turns the custom login URL on. A missing key reads as 0, which
                // means off.
                response.setUseCustomLoginUrl(clientSettingJsonObject.optInt("use_custom_login_url") == 1);
                response.setCustomLoginUrl((clientSettingJsonObject.optString("custom_login_url")));
                response.setLoginWithSlash(clientSettingJsonObject.optString("login_with_slash"));
                // Defaults to 1, so force_http is on when the key is absent.
                response.setForceHttp(clientSettingJsonObject.optInt("force_http", 1) == 1);

                response.rawJson = jsonStr;

                JSONArray nextActions = jsonObject.optJSONArray("link_access_control");
                if (nextActions != null) {
                    ArrayList<String> linkAccesses = new ArrayList<>();
                    // Any non-empty array marks access control as set, even if it lists none of
                    // the three known values.
                    if(nextActions.length() > 0) response.setLinkAccessControlSet(true);
                    for (int i = 0; i < nextActions.length(); i++) {
                        String action = nextActions.optString(i);
                        linkAccesses.add(action);
                    }

                    // For example, ["lib","password"] sets libAccess and passwordAccess and leaves
                    // allAccess false.
                    response.setAllAccess(linkAccesses.contains("all"));
                    response.setLibAccess(linkAccesses.contains("lib"));
                    response.setPasswordAccess(linkAccesses.contains("password"));
                }

            } else {
                response.setErrorCode(jsonObject.optInt("error_code"));
                response.setErrorMsg(jsonObject.optString("error_msg"));
            }
        }
        return response;
    }

    public String getRawJson() {
        return rawJson;
    }

    public boolean isForceHttp() {
        return forceHttp;
    }

    public void setForceHttp(boolean forceHttp) {
        this.forceHttp = forceHttp;
    }
}
