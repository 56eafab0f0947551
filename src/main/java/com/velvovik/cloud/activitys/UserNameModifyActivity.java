/*
 * A single-field edit screen configured through its constructor with: layout, title, field id,
 * empty-text tip, the extra name used both to read the current value and to return the new one,
 * and the request id whose response counts. The save menu item trims the text, rejects empty input
 * and calls save, which subclasses override to send a different request. onResponse closes the
 * loading dialog. On code 200 for requestId it returns the trimmed value with RESULT_OK.
 */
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
 * UserPhoneModifyActivity is the same screen for the mobile number.
 */
public class UserNameModifyActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private final int layout;
    private final int title;
    private final int editId;
    private final int emptyTip;
    private final String extra;
    private final int requestId;
    private EditText edit;
    private AsyncTask saveTask;
    /**
     * The trimmed text last sent. onResponse returns this value, not whatever the field holds when
     * the reply arrives.
     */
    private String value;

    /**
     * Android creates the activity through this public no-argument constructor; it supplies the
     * name-editing values.
     */
    public UserNameModifyActivity() {
        this(R.layout.activity_user_name_modify, R.string.user_name_modify_title, R.id.user_name_modify_et,
                R.string.user_name_empty_tip, "member_name", 153);
    }

    /**
     * Subclasses call this with their own resources, extra and request id. All six values are
     * final and read in onCreate, onOptionsItemSelected and onResponse.
     */
    protected UserNameModifyActivity(int layout, int title, int editId, int emptyTip, String extra, int requestId) {
        this.layout = layout;
        this.title = title;
        this.editId = editId;
        this.emptyTip = emptyTip;
        this.extra = extra;
        this.requestId = requestId;
    }

    /**
     * Returns the running request so it can be passed to the loading dialog and cancelled in
     * onDestroy.
     */
    protected AsyncTask save(String value) {
        return CloudApi.getInstance().updateMemberName(this, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        setTitle(title);

        // A missing extra leaves the field empty. Otherwise the cursor goes to the end; for
        // example, a 5-character name puts it at index 5.
        String current = getIntent().getStringExtra(extra);
        edit = (EditText) findViewById(editId);
        if (current != null) {
            edit.setText(current);
            edit.setSelection(current.length());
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
            value = edit.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                edit.setError(getString(emptyTip));
            } else {
                saveTask = save(value);
                ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), saveTask);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        // No network is reported for any id, while the other checks apply only to the request this
        // screen sent.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (id == requestId) {
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra(extra, value);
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
