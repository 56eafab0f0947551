/*
 * Lets the user change the account password. The menu button checks the three fields, sends the
 * change through CloudApi and shows a loading dialog. onResponse then closes that dialog and
 * reports the outcome. The request task is kept in saveTask so that onDestroy can cancel it. The
 * tip text shows only when the intent's "frist_login_edit_passworg" extra is true; the extra
 * defaults to false, so a plain launch hides the tip.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.ToastUtils;

/**
 * Changes the account password: the old one, then the new one twice. Opened with
 * "frist_login_edit_passworg" after a first sign-in that must change the password.
 */
public class UserPasswordModifyActivity extends BaseActivity implements HttpEngine.ResponseCallback {
    @BindView(R.id.user_password_modify_tip_tv)
    TextView mTv_Tip;
    @BindView(R.id.user_password_modify_old_et)
    EditText mEt_OldPassword;
    @BindView(R.id.user_password_modify_new_et)
    EditText mEt_NewPassword;
    @BindView(R.id.user_password_modify_confirm_et)
    EditText mEt_ConfirmPassword;

    /**
     * The last request started by savePassword. Each save overwrites it, and onDestroy cancels
     * whatever it holds.
     */
    private AsyncTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password_modify);
        // Binding must follow setContentView, since the views are looked up in the inflated
        // layout; mTv_Tip is used two lines below.
        ButterKnife.bind(this);
        setTitle(R.string.user_password_modify_title);

        boolean firstLogin = getIntent().getBooleanExtra("frist_login_edit_passworg", false);
        mTv_Tip.setVisibility(firstLogin ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_lib_btn supplies btn_menu_lib, the item that onOptionsItemSelected treats as save.
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_menu_lib) {
            savePassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in order and stops at the first failure, marking only that field: an empty
     * old password, then an empty new one, then a confirmation that differs. For example, new
     * "abc" with an empty confirmation fails the equals check and marks the confirmation field.
     * The confirmation needs no empty check of its own, since it must equal a non-empty new
     * password.
     */
    private void savePassword() {
        String oldPassword = mEt_OldPassword.getText().toString();
        String newPassword = mEt_NewPassword.getText().toString();
        String confirmPassword = mEt_ConfirmPassword.getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            mEt_OldPassword.setError(getString(R.string.user_password_empty_tip));
        } else if (TextUtils.isEmpty(newPassword)) {
            mEt_NewPassword.setError(getString(R.string.user_password_empty_tip));
        } else if (!newPassword.equals(confirmPassword)) {
            mEt_ConfirmPassword.setError(getString(R.string.tip_passwords_different));
        } else {
            // This activity is passed as the callback, so the result arrives later in onResponse.
            saveTask = CloudApi.getInstance().changePassword(this, oldPassword, newPassword);
            ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), saveTask);
        }
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        // The dialog is closed for every response, including ones whose id is not handled below.
        ToastUtils.dismissLoadingDialog(this);
        // errorCode 1 is reported as no network and takes precedence over the id. Any other code
        // falls through to the id check; responses with an id other than 155 are ignored.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (id == 155) {
            // A null result is reported as a failed server connection. Otherwise the BaseData code
            // decides: 200 reports success, returns RESULT_OK and closes the screen, and any other
            // code shows the server's error message.
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                ToastUtils.showToast(R.string.tip_set_successful);
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtils.showToastText(((BaseData) result).getErrorMsg());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also asks for the thread of a running task to be interrupted.
        super.onDestroy();
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }
}
