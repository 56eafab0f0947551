package com.velvovik.cloud.activitys;

import android.content.Intent;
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
 * Changes the account's mobile number. The new number goes back as "member_phone" with RESULT_OK.
 */
public class UserPhoneModifyActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private EditText phoneEdit;
    private AsyncTask saveTask;
    private String newPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_phone_modify);
        setTitle(R.string.user_phone_modify_title);

        String phone = getIntent().getStringExtra("member_phone");
        phoneEdit = (EditText) findViewById(R.id.user_phone_modify_et);
        if (phone != null) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_menu_lib) {
            newPhone = phoneEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newPhone)) {
                phoneEdit.setError(getString(R.string.user_phone_empty_tip));
            } else {
                saveTask = CloudApi.getInstance().updateMobile(this, newPhone);
                ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), saveTask);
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
        } else if (id == 157) {
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("member_phone", newPhone);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtils.showToastText(((BaseData) result).getErrorMsg());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }
}
