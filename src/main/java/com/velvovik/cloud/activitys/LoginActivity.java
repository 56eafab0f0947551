/*
 * Runs the sign-in screen: if an account of the app's custom type already exists it opens the main
 * screen at once; otherwise it shows the form and starts any login requested by the launching
 * intent. Password logins and key logins go through CloudApi asynchronously, and every result
 * returns to onResponse on this activity. A successful result that passes QuotaChecker reaches
 * startAuthenticator, which hands the stored username, password and key to AuthenticatorActivity
 * and closes this screen. The loggingIn flag and loginTask are shared between the login starters,
 * onResponse and onBackPressed, and a broadcast receiver can also trigger startAuthenticator.
 */
package com.velvovik.cloud.activitys;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.helper.QuotaChecker;
import com.velvovik.cloud.helper.UpdateChecker;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.util.ByteEncoder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.HashUtil;
import com.velvovik.library.util.ToastUtils;

/**
 * Serves as its own click listener and as the HttpEngine response callback, so every button and
 * every login result is routed through onClick and onResponse.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpEngine.ResponseCallback {

    private EditText usernameTextInput;
    private EditText passwordTextInput;
    private Button loginButton;
    private TextView forgetPasswordView;
    /**
     * The close and open layouts are toggled as a pair, so exactly one of them is visible after
     * initViews and after each toggle in onClick.
     */
    private LinearLayout otherAccountLayout_close_layout;
    private LinearLayout otherAccountLayout_open_layout;
    private View   otherAccountLayout;
    private View sinaBtn;
    private View qqBtn;
    private View mdBtn;
    private View xdfBtn;
    private View shjdBtn;
    private View otherAccountCloseBtn;

    /**
     * Holds the credentials as sent to the server, which may differ from the typed text because of
     * the domain prefix and password encoding; startAuthenticator reads them later.
     */
    private String username;
    private String password;
    /**
     * True from setLoggingInState until resetLoginState; onBackPressed uses it to decide between
     * cancelling a login and leaving the screen.
     */
    private  boolean loggingIn;
    private AsyncTask loginTask;
    /**
     * Set only from the launching intent on the key-login path; startAuthenticator adds it only
     * when it is non-empty.
     */
    private String loginKey;
    private AccountManager accountManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        getSupportActionBar().hide();
        accountManager = AccountManager.get(this);
        // Checking existing accounts before any layout is inflated means the early return skips
        // initViews and registerAuthReceiver, so authReceiver stays null and onDestroy unregisters
        // nothing.
        if(accountManager.getAccountsByType("com.velvovik.yunku3.custom").length > 0){
            CloudHelper.startMainActivity(this,false);
            return;
        }
        initViews();
        // Runs after initViews because it writes into the input fields and toggles the button
        // state.
        handleLoginIntent(getIntent());
        registerAuthReceiver();

    }

    /**
     * Package-visible and null whenever no receiver is registered; unregisterAuthReceiver relies
     * on that null to avoid unregistering twice.
     */
    BroadcastReceiver authReceiver;
    /**
     * Passes the credentials collected during login to AuthenticatorActivity and finishes this
     * activity, so any later callback for this screen finds it finishing.
     */
    private void startAuthenticator(){
        Intent intent = new Intent(this,AuthenticatorActivity.class);
        intent.putExtra("authtokenType", "com.velvovik.yunku3.custom");
        intent.putExtra("login_username", username);
        intent.putExtra("login_password", password);
        if (!TextUtils.isEmpty(loginKey)) {
            intent.putExtra("login_key", loginKey);
        }
        startActivity(intent);
        finish();
    }
    /**
     * Lets any broadcast of ACTION_START_AUTH skip the form and jump straight to the authenticator
     * with whatever credentials are stored at that moment.
     */
    private void registerAuthReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_START_AUTH);
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startAuthenticator();
            }
        };
        registerReceiver(authReceiver, intentFilter);
    }
    private void unregisterAuthReceiver(){
        if(authReceiver != null) {
            unregisterReceiver(authReceiver);
            // Clearing the field makes a second call a no-op.
            authReceiver = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate so the receiver does not outlive the activity.
        unregisterAuthReceiver();
    }

    private void initViews() {
        setContentView(R.layout.yk_activity_login);
        usernameTextInput = (EditText) findViewById(R.id.login_username_et);
        passwordTextInput = (EditText) findViewById(R.id.login_password_et);
        loginButton = (Button) findViewById(R.id.login_loginbtn);
        forgetPasswordView = (TextView) findViewById(R.id.login_forget_password);
        otherAccountLayout_close_layout = (LinearLayout) findViewById(R.id.login_other_account_close_ll);
        otherAccountLayout_open_layout = (LinearLayout) findViewById(R.id.login_other_account_open_ll);
        otherAccountLayout = findViewById(R.id.login_other_account_rl);
        sinaBtn = findViewById(R.id.login_other_account_sina_iv);
        qqBtn = findViewById(R.id.login_other_account_qq_iv);
        mdBtn = findViewById(R.id.login_other_account_md_iv);
        xdfBtn = findViewById(R.id.login_other_account_xdf_iv);
        shjdBtn = findViewById(R.id.login_other_account_shjd_iv);

        otherAccountCloseBtn = findViewById(R.id.login_other_account_close_iv);
        // The forgot-password link is hidden from the start, although it still takes clicks and is
        // enabled and disabled with the login state.
        forgetPasswordView.setVisibility(View.GONE);

        otherAccountLayout_close_layout.setVisibility(View.GONE);
        otherAccountLayout_open_layout.setVisibility(View.VISIBLE);

        loginButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        otherAccountLayout_open_layout.setOnClickListener(this);
        sinaBtn.setOnClickListener(this);
        qqBtn.setOnClickListener(this);
        mdBtn.setOnClickListener(this);
        xdfBtn.setOnClickListener(this);
        shjdBtn.setOnClickListener(this);
        otherAccountCloseBtn.setOnClickListener(this);
    }

    /**
     * Acts only when the extra register_login is true, so a plain launch leaves the form empty.
     * With is_othermethod_login set it logs in by key with the password field hidden; otherwise it
     * fills both fields and logs in with the password from the intent unchanged.
     */
    private void handleLoginIntent(Intent intent) {
        boolean isRegisterLogin = intent.getBooleanExtra("register_login", false);
        if (isRegisterLogin) {
            if (intent.getBooleanExtra("is_othermethod_login", false)) {
                String myusername = intent.getStringExtra("login_username");
                loginKey = intent.getStringExtra("login_key");
                // The username field is null on a first launch, so the field normally shows the
                // intent's username; on a repeat intent through onNewIntent it can show the
                // earlier value.
                if (!TextUtils.isEmpty(username)) {
                    usernameTextInput.setText(username);
                } else {
                    usernameTextInput.setText(myusername);
                }
                this.username = myusername;
                passwordTextInput.setVisibility(View.GONE);
                setLoggingInState();
                loginTask = CloudApi.getInstance().loginByKeyAsync(loginKey, this);
            } else {
                String myusername = intent.getStringExtra("login_username");
                String mypassword = intent.getStringExtra("login_password");
                usernameTextInput.setText(myusername);
                passwordTextInput.setText(mypassword);
                setLoggingInState();
                username = myusername;
                password = mypassword;
                // The password is sent exactly as received, without the encoding that a typed
                // password gets in onClick.
                loginTask = CloudApi.getInstance().loginAsync(username, password, this);
            }
        }
    }

    // Key passed to third-party login pages: hash of the client id and the current time
    private String buildLoginKey() {
        // Example: a client id of abc and a time of 1000 give the hash of the string abc1000, so
        // every call produces a new key.
        long time = System.currentTimeMillis();
        return HashUtil.hash(DateUtil.getClientId() + time);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.login_ent_btn: {
                String key = buildLoginKey();
                // The key is appended as a query parameter, so the configured URL must already
                // contain a query for the leading ampersand to be valid.
                FunctionExtendWebViewActivity.start(this, getString(R.string.ent_login), AppSettings.entLoginUrl + "&key=" + key);
                break;
            }
        }

        // Falls through to the superclass for every item, including the one handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.login_forget_password:
                DateUtil.openActivity(this, ForgetPaswordActivity.class);
                break;
            case R.id.login_loginbtn:
                // The local username shadows the field; the field is assigned only after both
                // inputs pass the empty checks.
                String username = usernameTextInput.getText().toString();
                String pass = passwordTextInput.getText().toString();
                // An empty username is reported before the password, and either case leaves the
                // login state untouched.
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.showRes(this, R.string.tip_input_username);
                    break;
                } else if (TextUtils.isEmpty(pass)) {
                    ToastUtils.showRes(this, R.string.tip_input_password);
                    break;
                }
                DateUtil.hideKeyboard(this);
                setLoggingInState();
                this.username = username;
                // When the screen was opened by a register login, the typed password is sent as
                // typed, with no domain prefix and no encoding.
                if (getIntent().getBooleanExtra("register_login", false)) {
                    password = pass;
                } else {
                    // Example: with loginDomain corp and input alice the username becomes
                    // corp\alice, whose backslash then selects ByteEncoder for the password;
                    // without a domain, alice selects DateUtil.encodePassword, and an input
                    // containing a slash such as a/b also selects ByteEncoder.
                    if(!TextUtils.isEmpty(AppSettings.loginDomain)){
                        this.username = AppSettings.loginDomain+"\\"+this.username;
                    }
                    // Domain-qualified accounts send the password encoded differently
                    this.password = (this.username.contains("/") || this.username.contains("\\")) ? ByteEncoder.encode(pass.getBytes()) : DateUtil.encodePassword(pass);
                }

                loginTask = CloudApi.getInstance().loginAsync(this.username, this.password, this);
                break;
            // The open and close clicks swap the two layouts' visibility; the other-account
            // buttons themselves stay wired either way.
            case R.id.login_other_account_open_ll:
                otherAccountLayout_close_layout.setVisibility(View.VISIBLE);
                otherAccountLayout_open_layout.setVisibility(View.GONE);
                break;
            // Each other-account button builds a fresh key and opens its configured login page
            // with that key and the client tag yk.
            case R.id.login_other_account_sina_iv: {
                String key = buildLoginKey();
                FunctionExtendWebViewActivity.start(this, getString(R.string.sina_weibo_login),
                        AppSettings.sinaLoginUrl + "&key=" + key + "&client=yk");
                break;
            }
            case R.id.login_other_account_qq_iv: {
                String key = buildLoginKey();
                FunctionExtendWebViewActivity.start(this, getString(R.string.qq_login),
                        AppSettings.qqLoginUrl + "&key=" + key + "&client=yk");
                break;
            }
            case R.id.login_other_account_md_iv: {
                String key = buildLoginKey();
                FunctionExtendWebViewActivity.start(this, getString(R.string.md_login),
                        AppSettings.mdLoginUrl + "&key=" + key + "&client=yk");
                break;
            }
            case R.id.login_other_account_shjd_iv: {

                String key = buildLoginKey();
                FunctionExtendWebViewActivity.start(this, getString(R.string.shjd_login),
                        AppSettings.shjdLoginUrl + "&key=" + key + "&client=yk");
                break;

            }
            case R.id.login_other_account_xdf_iv: {
                String key = buildLoginKey();
                FunctionExtendWebViewActivity.start(this, getString(R.string.xdf_login),
                        AppSettings.xdfLoginUrl + "&key=" + key + "&client=yk");
                break;

            }
            case R.id.login_other_account_close_iv: {
                otherAccountLayout_close_layout.setVisibility(View.GONE);
                otherAccountLayout_open_layout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Disables the controls so that a second login cannot be started while loginTask is running.
     */
    private void setLoggingInState() {
        loggingIn = true;
        loginButton.setEnabled(false);
        loginButton.setText(R.string.tip_is_logining);
        forgetPasswordView.setEnabled(false);
    }

    private void resetLoginState() {
        loggingIn = false;
        loginButton.setEnabled(true);
        loginButton.setText(R.string.login);
        forgetPasswordView.setEnabled(true);
    }

    @Override
    public void onResponse(int callbackId, Object result, int responseCode) {
        // A response code of 1 is handled first and shows the network-unavailable dialog before
        // either callback id is examined.
        if (responseCode == 1) {
            AppDialogs.showNetUnavailable();
            resetLoginState();
            return;
        }
        // Responses with callback id 1 can report several named errors, each with its own
        // handling; any other non-200 result shows its description after the failure text.
        if (callbackId == 1) {
            if (result != null) {
                OauthData oAuthData = (OauthData) result;
                if (oAuthData.getCode() != 200) {//登录失败
                    resetLoginState();
                    // This error offers a dialog whose button starts an APK download, with the
                    // file size set to zero and the app name used as the file name.
                    if (oAuthData.getError().equals("access_upgrade")) {
                        AlertDialogBuilder.from(this).setTitleRes(R.string.yk_login_error_tip).setMessage(getString(R.string.yk_login_error_access_upgrade_contect_text,getString(R.string.app_name))).setButtonText(getString(R.string.yk_login_error_access_upgrade_btn_text)).setButtonListener(new AlertDialogBuilder.OnDialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                UpdateInfo updateInfo = new UpdateInfo();
                                updateInfo.setFilename(getString(R.string.app_name));
                                updateInfo.setUrl("https://downloads.example/index/download_software?name=app_android");
                                updateInfo.setFilesize(0L);
                                CloudHelper.downloadApk(LoginActivity.this,updateInfo);
                            }
                        }).build().show();
                    } else if (oAuthData.getError().equals("deprecated_client")) {
                        // Codes 1, 2 and 3 from the update check produce a message; any other code
                        // does nothing here.
                        new UpdateChecker().startCheck(new UpdateChecker.UpdateCallback() {
                            @Override
                            public void onResult(int code) {
                                switch (code) {
                                    case 1:
                                        AppDialogs.showNetUnavailable();
                                        break;
                                    case 2:
                                        AppDialogs.sendToastRes(R.string.apk_already_new);
                                        break;
                                    case 3:
                                        AppDialogs.sendToastRes(R.string.tip_connect_server_failed);
                                        break;
                                }
                            }
                        },true);
                    } else if (oAuthData.getError().equals("second_verify")) {
                        // The error description is used as an identifier and appended directly to
                        // the second-verification URL.
                        String secondVerifyId = oAuthData.getErrorDescription();
                        FunctionExtendWebViewActivity.start(this, getString(R.string.login_second_verify), AppSettings.secondVerifyUrl + secondVerifyId);
                    } else {
                        ToastUtils.show(this, getString(R.string.tip_login_failed) + oAuthData.getErrorDescription());
                    }
                } else {
                    resetLoginState();
                    // The state is reset before the quota check, so when isWithinLimit is false
                    // the form stays usable and nothing else happens.
                    if(QuotaChecker.getInstance().isWithinLimit(oAuthData)){
                        startAuthenticator();
                    }
                }
            } else {
                resetLoginState();
                ToastUtils.show(this, getString(R.string.tip_connect_server_failed));
            }
        }else if(callbackId == 51){
            if (result != null) {
                OauthData oAuthData = (OauthData) result;
                if (oAuthData.getCode() != 200) {//登录失败
                    resetLoginState();
                    ToastUtils.show(this, getString(R.string.tip_other_method_login_failed) + oAuthData.getErrorDescription());
                } else {
                    // On success the state is not reset before the quota check, so if the check
                    // fails the button stays disabled.
                    if(QuotaChecker.getInstance().isWithinLimit(oAuthData)){
                        startAuthenticator();
                    }
                }
            }else{
                resetLoginState();
                ToastUtils.show(this, getString(R.string.tip_connect_server_failed));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses the same handling as the first launch, so an intent carrying
        // register_login starts a new login on the existing screen.
        handleLoginIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // While logging in, back cancels loginTask and re-enables the form instead of closing the
        // screen; the next press then leaves normally.
        if(loggingIn){
            if(loginTask != null){
                // Passing true allows an already running task to be interrupted, and a null
                // loginTask is skipped.
                loginTask.cancel(true);
            }
            resetLoginState();
        }else{
            super.onBackPressed();
        }
    }
}
