/*
 * Opens a web page in a WebView and handles JSON messages that the page sends through the JsBridge
 * callback. Both start overloads put "title", "url" and "is_own" extras into the intent, and
 * onCreate reads them back. For an own page, onCreate asks CloudApi for a signed URL on a
 * background task and loads it in onPostExecute. Other pages load at once. onJsCall dispatches on
 * the message's "method" field. The login methods are honoured only while the page currently
 * loaded belongs to AppSettings.defaultHost. They then hand over to LoginActivity on the UI thread
 * and close this page.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.web.JsBridge;
import com.velvovik.library.web.WebViewFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app web page: registration, third-party and enterprise login pages, second verification,
 * and links from chat messages. A login page of the app's server hands the account back through
 * the bridge methods gLogin and gLoginByKey; LoginActivity then signs in with it.
 */
public class FunctionExtendWebViewActivity extends BaseActivity implements JsBridge.JsCallback {

    /**
     * Set once in onCreate before the URL is checked. isOwnPage reads its current URL, so the host
     * check follows in-page navigation rather than the launch URL.
     */
    private WebView webView;
    /**
     * Non-null only for own pages with a non-empty URL. It is cancelled in onDestroy so that
     * onPostExecute does not load into a destroyed activity.
     */
    private AsyncTask signTask;

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK because there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Pages on the app's own server ("isOwn") are opened through a signed URL, so the page knows
     * the signed-in account.
     */
    public static void start(Context context, boolean isOwn, String url) {
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("is_own", isOwn);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Alias of the signed-URL start; no title extra is set, so the default activity title stays.
     */
    public static void open(Context context, boolean isOwn, String url) {
        start(context, isOwn, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = WebViewFactory.createView(this, this);
        setContentView(view);
        webView = (WebView) view.findViewById(R.id.webview);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // Declared final so the anonymous sign task below can read it. A missing or empty URL
        // closes the screen before any load or task starts.
        final String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // Pages started with the title overload never carry "is_own", so they always load
        // unsigned.
        if (getIntent().getBooleanExtra("is_own", false)) {
            signTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return CloudApi.getInstance().buildSignedUrl(url, url.startsWith("https"));
                }

                @Override
                protected void onPostExecute(String signedUrl) {
                    super.onPostExecute(signedUrl);
                    // Without a token the page is opened as it is.
                    webView.loadUrl(TextUtils.isEmpty(signedUrl) ? url : signedUrl);
                }
            }.execute();
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Expects a JSON object such as {"method":"gLogin","username":…,"password":…}. optString
     * yields "" for absent fields, so a message without "method" matches no branch and is ignored,
     * as is any unknown method. Malformed JSON is only logged. gAlert works from any page, but the
     * two login methods also require isOwnPage().
     */
    @Override
    public void onJsCall(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String method = json.optString("method");
            if (method.equals("gAlert")) {
                ToastUtils.showToast(this, json.optString("message"));
            } else if (method.equals("gLogin") && isOwnPage()) {
                Intent intent = new Intent(this, LoginActivity.class);
                // Absent username or password fields reach LoginActivity as empty strings rather
                // than null.
                intent.putExtra("register_login", true);
                intent.putExtra("is_othermethod_login", false);
                intent.putExtra("login_username", json.optString("username"));
                intent.putExtra("login_password", json.optString("password"));
                returnToLogin(intent);
            } else if (method.equals("gLoginByKey") && isOwnPage()) {
                String username = json.optString("username");
                // A key login may come without a name; the display text from other_method_account
                // is used in its place.
                if (TextUtils.isEmpty(username)) {
                    username = getString(R.string.other_method_account);
                }
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("register_login", true);
                intent.putExtra("is_othermethod_login", true);
                intent.putExtra("login_username", username);
                intent.putExtra("login_key", json.optString("key"));
                returnToLogin(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a page of the app's server (or one of its subdomains) may hand an account to the login
     * screen; a link from a message may lead anywhere.
     */
    private boolean isOwnPage() {
        String url = webView.getUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.equals(AppSettings.defaultHost) || host.endsWith("." + AppSettings.defaultHost));
    }

    /**
     * Web messages use the same JSON format and dispatch as bridge calls.
     */
    public void onWebMessage(String content) {
        onJsCall(content);
    }

    private void returnToLogin(final Intent intent) {
        // Posting to the UI thread makes the activity start and finish run there, whatever thread
        // delivered the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // CLEAR_TOP with SINGLE_TOP makes an existing LoginActivity in the task receive
                // this intent through onNewIntent, and removes the screens above it, instead of
                // stacking a new login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button leaves the page at once, while back steps through web history first.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (signTask != null) {
            signTask.cancel(true);
        }
    }
}
