package com.velvovik.cloud.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AccountHelper;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.authenticator.AuthenticatorWebActivity;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.helper.LoginHandler;
import com.velvovik.cloud.helper.SourceConfigManager;
import com.velvovik.cloud.helper.UriHandler;
import com.velvovik.library.callback.LoginCallback;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.HashUtil;
import com.velvovik.library.util.ToastUtils;

public class StartActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

    private TextView versionText;
    private TextView copyrightText;
    private LinearLayout controlLayout;
    private Button loginButton;
    private Button registerButton;
    /**
     * Starts true and is not cleared anywhere in this class, so the back key is ignored on this
     * screen.
     */
    private boolean backBlocked = true;
    /**
     * Assigned at the end of initViews, so getInstance returns null until the first onCreate
     * completes and afterwards returns the most recently created splash screen.
     */
    private static StartActivity instance;

    public static StartActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.start_layout);
        versionText = (TextView) findViewById(R.id.start_version);
        versionText.setText(getString(R.string.version_format, DateUtil.getVersionName(this), getString(R.string.app_name_in_version)));
        copyrightText = (TextView) findViewById(R.id.start_copy_right_tv);
        controlLayout = (LinearLayout) findViewById(R.id.start_layout_control);
        copyrightText.setText(String.format(getString(R.string.copyright), DateUtil.formatDate(DateUtil.currentTimeSeconds() * 1000L, "yyyy", this)));
        loginButton = (Button) findViewById(R.id.start_layout_login_btn);
        registerButton = (Button) findViewById(R.id.start_layout_register_btn);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        findViewById(R.id.start_logo_img).setOnLongClickListener(this);

        // When this returns true, the configuration load and storage check run right away.
        // Otherwise they run from onRequestPermissionsResult, which matches the same request code
        // 1219.
        boolean permissionResult = CloudHelper.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1219);

        if (permissionResult) {
            SourceConfigManager.getInstance().load();
            checkExternalStorage();
        }

        instance = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1219:
                // If write-storage is among the denied results, a toast explains why and the
                // screen finishes without loading anything. Denials of other permissions in the
                // same result do not stop the flow.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AppDialogs.showToastRes(R.string.yk_tip_deny_permission_for_externalstorage);
                        finish();
                        return;
                    }
                }

                // These are the same two steps as the immediate path in initViews, so the
                // configuration is loaded before routing whichever path granted the permission.
                SourceConfigManager.getInstance().load();
                checkExternalStorage();

                break;
        }

    }

    /**
     * Routing only proceeds when external storage is mounted. Otherwise the no-sdcard dialog is
     * shown and the splash stays open.
     */
    private void checkExternalStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            routeAfterSplash();
        } else {
            AppDialogs.showNoSdcardDialog(this);
        }
    }

    private void routeAfterSplash() {
        // The Handler is created here on the main thread, so the delayed routing also runs on the
        // main thread after the splash has been visible for 380 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intentcom = getIntent();
                // The intent is parsed first so that isPending reflects this launch. The login
                // handler is initialised only when no link is pending; otherwise the pending link
                // is handled straight away.
                UriHandler.getInstance().parseIntent(intentcom);

                if (!UriHandler.getInstance().isPending()) {
                    LoginHandler.getInstance().init(intentcom);
                } else {
                    UriHandler.getInstance().handlePending();
                }

                // Three cases are handled. With no stored account, the configuration callback
                // decides. A stored account with a pending link logs out first and then shows the
                // login tip. Any other case opens the main screen directly.
                if (!AppSettings.hasAccount(StartActivity.this)) {
                    SourceConfigManager.getInstance().checkLogout(new SourceConfigManager.ConfigCallback() {
                        @Override
                        public void onResult(int configParam) {

                            // A pending link takes precedence over the configuration result and
                            // keeps the splash open for the login tip instead of finishing.
                            if (UriHandler.getInstance().isPending()) {
                                showLoginTip();
                                return;
                            }

                            // Result 1 opens the web authenticator and result 2 opens the login
                            // screen. For any other value nothing is started, but the splash still
                            // finishes below.
                            switch (configParam) {
                                case 1:
                                    StartActivity.this.startActivity(new Intent(StartActivity.this, AuthenticatorWebActivity.class));
                                    break;
                                case 2:
                                    StartActivity.this.startActivity(new Intent(StartActivity.this, LoginActivity.class));
                                    break;
                            }

                            finish();

                        }
                    });
                } else if (UriHandler.getInstance().isPending()) {
                    CloudHelper.logOutWithAction(StartActivity.this, new LoginCallback() {
                        @Override
                        public void onComplete() {
                            showLoginTip();
                        }
                    }, false);
                } else {
                    CloudHelper.startMainActivity(StartActivity.this, false);
                }
            }
        }, 380);
    }

    /**
     * Work is posted through runOnUiThread because this is reached from the logout and
     * configuration callbacks. If a login was requested, the handler performs it; otherwise a
     * non-cancelable dialog reports the invalid login, and its positive button finishes the
     * screen.
     */
    private void showLoginTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LoginHandler.getInstance().isLoginRequested()) {
                    LoginHandler.getInstance().login(StartActivity.this);
                } else {
                    DialogBuilder.from(StartActivity.this)
                            .setTitleRes(R.string.tip)
                            .setMessageRes(R.string.tip_invalid_login)
                            .setPositiveListener(new DialogBuilder.ButtonListener() {
                                @Override
                                public void onClick(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (!backBlocked) {
            super.onBackPressed();
        }
    }

    /**
     * Every finish, including those triggered by routing and dialogs, ends with the hold/fade-out
     * transition instead of the default animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_layout_login_btn:
                this.startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.start_layout_register_btn:
                generateSignature();
                // The page opened in the in-app web view is AppSettings.statusText with &client=yk
                // appended, shown under the register-enterprise title.
                FunctionExtendWebViewActivity.start(this, getString(R.string.register_new_enterprise), AppSettings.statusText + "&client=yk");
                break;
            default:
                break;
        }
    }

    /**
     * Hashes the device id concatenated with the current time in milliseconds. For example, an id
     * abc at time 42 hashes the string abc42.
     */
    private String generateSignature() {
        long dateline = System.currentTimeMillis();
        String signCode = DateUtil.getDeviceId() + dateline;
        return HashUtil.hash(signCode);
    }

    @Override
    public boolean onLongClick(View v) {

        // The dialog is pre-filled with the stored host and deploy flag, so saving without edits
        // keeps both values.
        View contentView = getLayoutInflater().inflate(R.layout.alert_dialog_custom_host, null);
        final EditText hostEdit = (EditText) contentView.findViewById(R.id.alert_dialog_custom_host_et);
        final CheckBox deployCheck = (CheckBox) contentView.findViewById(R.id.alert_dialog_deploy_setting_cb);
        deployCheck.setChecked(AppSettings.isDeploy(this));
        hostEdit.setHint(R.string.dialog_address_format_hint);
        String ipHost = AppSettings.getIpHost(this);
        if (!TextUtils.isEmpty(ipHost)) {
            hostEdit.setText(ipHost);
        }

        DialogBuilder builder = DialogBuilder.from(this)
                .setTitle(getResources().getString(R.string.dialog_input_web_site_address))
                .setView(contentView);

        // Auto-dismiss is off so that a rejected host keeps the dialog open; the positive handler
        // dismisses the dialog itself only after saving.
        builder.setNegativeListener(null).setAutoDismiss(false);

        builder.setPositiveListener(new DialogBuilder.ButtonListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // The API is reset before validation, so the reset also happens when the entered
                // host is rejected. An empty entry is accepted and stored as is; any other text
                // must pass isValidHost.
                CloudApi.resetApi();
                String ipOrDomain = hostEdit.getText().toString();
                if (TextUtils.isEmpty(ipOrDomain) || DateUtil.isValidHost(ipOrDomain)) {
                    AppSettings.setIpHost(StartActivity.this, ipOrDomain);
                    AppSettings.setDeploy(StartActivity.this, deployCheck.isChecked());
                    // The account is refreshed only after both settings are written, so it reads
                    // the new host and deploy flag.
                    AccountHelper.refreshAccount(StartActivity.this);
                    dialog.dismiss();
                } else {
                    ToastUtils.showTip(StartActivity.this, R.string.tip_this_address_is_invalid);
                }
            }
        });

        builder.create().show();
        // The keyboard opens for the host field as soon as the dialog appears. Returning true
        // consumes the long press.
        DateUtil.showSoftInput(StartActivity.this, hostEdit);
        return true;
    }
}
