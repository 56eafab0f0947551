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
 * Changes the account's display name. The new name goes back as "member_name" with RESULT_OK.
 */
public class UserNameModifyActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private EditText nameEdit;
    private AsyncTask saveTask;
    private String newName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name_modify);
        setTitle(R.string.user_name_modify_title);

        String name = getIntent().getStringExtra("member_name");
        nameEdit = (EditText) findViewById(R.id.user_name_modify_et);
        if (name != null) {
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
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
            newName = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newName)) {
                nameEdit.setError(getString(R.string.user_name_empty_tip));
            } else {
                saveTask = CloudApi.getInstance().updateMemberName(this, newName);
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
        } else if (id == 153) {
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("member_name", newName);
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
