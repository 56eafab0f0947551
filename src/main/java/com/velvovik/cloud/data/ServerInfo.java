/*
 * Holds one server endpoint read from JSON and builds URLs from it. The https field is both a flag
 * and a port: a positive integer string turns on HTTPS and is used as the port, but only when
 * AppSettings.releaseMode is set. Otherwise http with the plain port is used. A non-empty path is
 * appended to the full URL and to the socket.io path.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;

import org.json.JSONObject;

public class ServerInfo {

    private String port;
    private String sign;
    private String path;
    private String hostname;
    private String hostnameIn;
    private String https;

    public void setPort(String port) {
        this.port = port;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public static ServerInfo fromJson(JSONObject json) {
        // Missing keys become "" through optString.
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setHostname(json.optString("hostname"));
        serverInfo.setHostnameIn(json.optString("hostname-in"));
        serverInfo.setPath(json.optString("path"));
        serverInfo.setPort(json.optString("port"));
        serverInfo.https = json.optString("https");
        serverInfo.setSign(json.optString("sign"));
        return serverInfo;

    }

    /**
     * A value that is not a number is printed and treated as false, e.g. "443" gives true, while
     * "0" and "" give false.
     */
    public boolean isHttps(){
        if (!TextUtils.isEmpty(https)) {
            try {
                return Integer.parseInt(https) > 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String getUrl() {
        String sb = "";

        if(AppSettings.releaseMode&&isHttps()){
            sb = "https://" + hostname + ":" + https;
        }else{
            sb = "http://" + hostname + ":" + port;
        }

        sb += (TextUtils.isEmpty(path) ? "" : ("/" + path));

        return sb;
    }

    /**
     * Same scheme, host and port choice as getUrl, without the path.
     */
    public String getBaseUrl() {

        if(AppSettings.releaseMode&&isHttps()){
            return "https://" + hostname + ":" + https;
        }else{
            return "http://" + hostname + ":" + port;
        }

    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setHostnameIn(String hostnameIn) {
        this.hostnameIn = hostnameIn;
    }

    /**
     * Path "api" gives "/api/socket.io"; an empty path gives "/socket.io".
     */
    public String getSocketIoPath(){
        String socketIoPath = TextUtils.isEmpty(path) ? "" : "/" + path;
        socketIoPath += "/socket.io";
        return socketIoPath;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
