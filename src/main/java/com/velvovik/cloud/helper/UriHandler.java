/*
 * Turns the data Uri of a VIEW Intent into a login request for LoginHandler. parseIntent only
 * records the Uri as pending, and handlePending later passes it to handleUri. handleUri accepts
 * only the yk3p-custom prefix and splits the rest into a function name and a query. It rebuilds
 * these as the action and JSON params extras that LoginHandler.init parses. The pending state
 * lives in this singleton, and each parseIntent resets it.
 */
package com.velvovik.cloud.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.account.CloudHelper;

import java.util.HashMap;
import java.util.Map;

public class UriHandler {

    private static UriHandler instance;
    private boolean hasPendingUri;
    private String pendingUri;

    public static UriHandler getInstance() {
        return UriHandler.InstanceHolder.INSTANCE;
    }

    private UriHandler() {

    }

    private static class InstanceHolder {
        private static final UriHandler INSTANCE = new UriHandler();
    }
    /**
     * 解析Uri跳转
     * @param intent 页面Intent
     */
    public void parseIntent(Intent intent) {
        // Clears the previous pending Uri first, so an Intent that is not ACTION_VIEW, or has no
        // data, leaves nothing pending.
        hasPendingUri = false;
        pendingUri = null;
        String intentAction = intent.getAction();
        if (Intent.ACTION_VIEW.equals(intentAction)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String uriString = uri.toString();
                if (!TextUtils.isEmpty(uriString)) {
                    hasPendingUri = true;
                    pendingUri = uriString;
                }
            }
        }
    }

    public boolean isPending() {
        return hasPendingUri;
    }

    /**
     * Passes the stored Uri on unchanged; isPending tells whether one was recorded.
     */
    public void handlePending() {
        handleUri(pendingUri);
    }

    /**
     * 处理Uri
     * @param uri Uri
     */
    public void handleUri(String uri) {
        if (uri.startsWith("yk3p-custom://")) {

            uri = uri.replace("yk3p-custom://", "");

            if (!TextUtils.isEmpty(uri)) {
                String function = "";
                String queryString = "";
                String[] queryStrings = uri.split("\\?");
                if (queryStrings.length > 0) {
                    function = queryStrings[0];
                    if (queryStrings.length > 1) {
                        queryString = queryStrings[1];
                    }
                }

                if (TextUtils.isEmpty(queryString) || TextUtils.isEmpty(function)) {
                    return;
                }

                Map<String, String> queryMap = CloudHelper.parseQuery(queryString);

                String token = "";
                String domain = "";
                String auth = "";

                if (!TextUtils.isEmpty(uri)) {
                    Map<String, String> paramsMap = queryMap;
                    // The token comes from rtp_token and the domain from the type parameter; each
                    // is null when its parameter is absent, and auth always stays empty.
                    token = paramsMap.get("rtp_token");
                    domain = paramsMap.get("type");
                }

                com.google.gson.Gson gson = new com.google.gson.Gson();

                HashMap<String, String> paramsHashMap = new HashMap<String, String>();
                paramsHashMap.put("domain", domain);
                paramsHashMap.put("auth", auth);
                // A fixed invoker means LoginHandler's invoker check always passes. Whether the
                // request counts as complete then depends on a domain and a token being present
                // and on the function being "login".
                paramsHashMap.put("invoker", "crpower");
                paramsHashMap.put("token", token);

                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                bundle.putString("action", function);
                bundle.putString("params", gson.toJson(paramsHashMap));
                intent.putExtras(bundle);

                // Only prepares LoginHandler; no login starts until a caller runs
                // LoginHandler.login.
                LoginHandler.getInstance().init(intent);
            }
        }
    }

    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

}
