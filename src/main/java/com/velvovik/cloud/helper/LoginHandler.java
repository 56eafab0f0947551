/*
 * Carries an external login request from an Intent through to the account screen. init clears
 * earlier values and parses the Intent's action and params extras. Only a complete request is
 * stored and marks loginRequested: action "login", a domain, an invoker, and either a token or a
 * username with a password that decrypts to non-empty text. login then uses the token exchange if
 * a token exists and password login otherwise. onResponse receives the reply, loads the account
 * info and finally opens AuthenticatorActivity. All of this state lives in the singleton, so init
 * must run before login, and login's Context must be an Activity because it is finished on success
 * and on error.
 */
package com.velvovik.cloud.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.CryptUtil;
import com.velvovik.library.util.EncodeUtil;
import com.velvovik.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler implements HttpEngine.ResponseCallback {

    private LoginHandler() {
    }

    public static LoginHandler getInstance() {
        return LoginHandler.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final LoginHandler INSTANCE = new LoginHandler();
    }

    /**
     * Result of the last parse; it stays set until the next init, even after login runs.
     */
    private boolean loginRequested;
    private String token;
    private String password;
    private String username;
    private String domain;
    private String authType;
    private String invoker;
    private Context context;

    /**
     * Clears every field before parsing because the fields are assigned only when a parse
     * succeeds. Without this, values from an earlier Intent would survive a failed parse.
     */
    public void init(Intent intent) {
        token = null;
        password = null;
        username = null;
        authType = null;
        domain = null;
        invoker = null;
        loginRequested = parseLoginParams(intent);
    }

    /**
     * Returns true only for a complete request; on any failure the fields stay null, as init left
     * them. Missing JSON keys become empty strings through optString. A malformed params string
     * ends in the JSONException catch, and the result stays false.
     */
    private boolean parseLoginParams(Intent intent) {
        boolean isParseSuccess = false;
        try {
            if (intent == null) {
                return false;
            }
            Bundle bundle = intent.getExtras();

            if (bundle == null) {
                return false;
            }

            String function = bundle.getString("action");

            if (function == null || !function.equals("login")) {
                return false;
            }

            String params = bundle.getString("params");

            try {
                JSONObject paramsJ = new JSONObject(params);

                String token = paramsJ.optString("token");
                String username = paramsJ.optString("username");
                String password = paramsJ.optString("password");
                String domain = paramsJ.optString("domain");
                String type = paramsJ.optString("auth");
                String invoker = paramsJ.optString("invoker");
                String pwdDecrypt;

                // A password that is missing or cannot be decoded or decrypted becomes an empty
                // string instead of an exception. A request that carries a token can therefore
                // still succeed without a password.
                try {
                    pwdDecrypt = new String(CryptUtil.decrypt(EncodeUtil.decode(password), AppSettings.keyBytes));
                } catch (Exception e) {
                    e.printStackTrace();
                    pwdDecrypt = "";
                }

                // For example, a token with no username passes this test, while a username with an
                // undecryptable password and no token fails it. The domain and invoker checks
                // below can still turn either result to false.
                isParseSuccess = (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwdDecrypt))
                        || !TextUtils.isEmpty(token);

                // 没domain
                if (TextUtils.isEmpty(domain)) {
                    isParseSuccess = false;
                }

                // 没调用程序的信息
                if (TextUtils.isEmpty(invoker)) {
                    isParseSuccess = false;
                }

                // All six fields are assigned together, so either the whole request is stored or
                // none of it is.
                if (isParseSuccess) {
                    this.invoker = invoker;
                    this.authType = type;
                    this.domain = domain;
                    this.token = token;
                    this.password = pwdDecrypt;
                    this.username = username;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.e("HandlerCallPopViewHelper", e.getMessage());
        }
        return isParseSuccess;
    }


    /**
     * Request codes 1 and 4 carry OauthData and code 2 carries AccountInfoData. Any failure fills
     * errorMessage, and a non-empty message ends in one modal dialog whose button finishes the
     * Activity. An unknown request code leaves the message empty and does nothing.
     */
    @Override
    public void onResponse(int requestCode, Object response, int callBackStatus) {
        String errorMessage = "";

        if (callBackStatus == 1) {

            errorMessage = context.getString(R.string.tip_net_is_not_available);

        } else if (requestCode == 1 | requestCode == 4) {

            if (response != null) {

                OauthData oauthData = (OauthData) response;

                Logger.e(LoginHandler.class.getSimpleName(), "EXCHANGE_TOKEN:" + oauthData.getCode());

                // A 200 answer does not end the login. It starts a second request with the access
                // token, and that reply comes back to this same callback under request code 2.
                if (oauthData.getCode() == 200) {
                    // 用accessToken获取用户信息然后
                    CloudApi.getInstance().loadAccountInfoAsync(context, this
                            , oauthData.getAccessToken());

                } else {
                    // Joins the server's error text and code, so text E with code 401 gives
                    // "E,401". That string is then placed into the exchange-token error text
                    // below.
                    errorMessage = oauthData.getError() + "," + oauthData.getCode();
                }

            } else {
                errorMessage = context.getString(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 2) {

            if (response != null) {
                AccountInfoData accountInfoData = (AccountInfoData) response;
                if (accountInfoData.getCode() == 200) {

                    // Passes the member name and an auth-token type to AuthenticatorActivity, then
                    // finishes the current Activity so it does not stay behind the new screen.
                    Intent tmpIntent = new Intent(context, AuthenticatorActivity.class);
                    tmpIntent.putExtra("login_username", accountInfoData.getMemberName());
                    tmpIntent.putExtra("authtokenType", "com.velvovik.yunku3.custom");
                    context.startActivity(tmpIntent);
                    ((Activity) context).finish();

                } else {
                    errorMessage = accountInfoData.getErrorMsg() + "," + accountInfoData.getCode();
                }
            } else {
                errorMessage = context.getString(R.string.tip_connect_server_failed);
            }
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            errorMessage = context.getString(R.string.tip_exchange_token_error, errorMessage);
            // The dialog cannot be cancelled, so the positive button, which finishes the Activity,
            // is the only way out.
            DialogHelper.create(context)
                    .setTitle(R.string.tip)
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveListener(new DialogHelper.OnDialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            ((Activity) context).finish();
                        }
                    })
                    .create()
                    .show();

        }

    }

    /**
     * Stores the Context for onResponse. A token takes priority over username and password. If
     * neither is set, as after a failed parse, nothing is sent and no callback follows.
     */
    public void login(Context context) {
        this.context = context;
        if (!TextUtils.isEmpty(token)) {
            CloudApi.getInstance().exchangeTokenAsync(token, domain, authType, this, true);
        } else if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username)) {
            CloudApi.getInstance().loginWithPasswordAsync(username, password, domain, authType, this, true);
        }

    }

    public boolean isLoginRequested() {
        return loginRequested;
    }
}
