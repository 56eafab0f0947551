package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.ToastUtils;

/**
 * Password recovery: the server sends a reset mail to the address typed here.
 */
public class ForgetPaswordActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private EditText emailEdit;
    private AsyncTask findTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setTitle(R.string.forget_password_title);
        emailEdit = (EditText) findViewById(R.id.forget_password_email_et);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_ok_menu) {
            String email = emailEdit.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                emailEdit.setError(getString(R.string.forget_password_email_empty));
            } else {
                findTask = CloudApi.getInstance().findPassword(this, email);
                ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), findTask);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (id == 110) {
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                ToastUtils.showToast(R.string.forget_password_mail_sent);
                finish();
            } else {
                ToastUtils.showToastText(((BaseData) result).getErrorMsg());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (findTask != null) {
            findTask.cancel(true);
        }
    }
}
