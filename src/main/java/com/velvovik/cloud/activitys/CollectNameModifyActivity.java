/*
 * Renames a favorites collection. The current name and the collection type come from the intent,
 * and a text watcher checks each edit, enabling the save menu item only for valid names. Saving
 * calls CloudApi.setFavoriteName with this activity as the callback. On success, saveName fetches
 * the account info again in the background, broadcasts a library refresh and returns the new name
 * with RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseResponse;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

public class CollectNameModifyActivity extends BaseActivity implements HttpEngine.ResponseCallback {


    private EditText nameEdit;

    private MenuItem saveMenuItem;

    /**
     * The name shown at start, read from "collect_name". It must be non-null, because its length
     * is used to place the cursor.
     */
    private String originalName;

    /**
     * Read from "collect_type", defaulting to 1 when absent, and sent along with the rename.
     */
    private int collectType;

    /**
     * The request returned by setFavoriteName.
     */
    private AsyncTask saveTask;

    /**
     * The trimmed name sent to the server, kept so saveName can return it after the response.
     */
    private String newName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collectname_modify);
        setTitle(R.string.collect_setting_name_modify);

        originalName = getIntent().getStringExtra("collect_name");
        collectType = getIntent().getIntExtra("collect_type", 1);

        nameEdit = (EditText) findViewById(R.id.et_collect_name);
        // Set before the watcher is attached, so the initial text triggers no check and save stays
        // disabled until the user edits.
        nameEdit.setText(originalName);
        nameEdit.setSelection(originalName.length());

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rules are checked in order and only the first failure is shown: blank text
                // clears the error, then DateUtil.isNameLegal, then a limit of 20 characters, then
                // the bare name "0". For example, a 21-character legal name shows error two and
                // disables save, while "0" shows error three.
                boolean isNameLegalities = DateUtil.isNameLegal(charSequence.toString());
                // True when the length is within the limit, despite the name.
                boolean isNameOversteped = charSequence.length() <= 20 ? true : false;
                boolean isCollectNameEmpty = TextUtils.isEmpty(charSequence.toString().trim());
                boolean isCollectNameSpecialSign = charSequence.toString().equals("0");
                if (isCollectNameEmpty) {
                    nameEdit.setError(null);
                } else if (!isNameLegalities) {
                    nameEdit.setError(getString(R.string.yk_collect_name_error_one));
                } else if (!isNameOversteped) {
                    nameEdit.setError(getString(R.string.yk_collect_name_error_two));
                } else if (isCollectNameSpecialSign) {
                    nameEdit.setError(getString(R.string.yk_collect_name_error_three));
                }
                // Save is enabled only when every rule passes; blank text disables it without
                // showing an error. saveMenuItem is assigned in onCreateOptionsMenu.
                saveMenuItem.setEnabled(!isCollectNameEmpty && charSequence.length() > 0 && isNameLegalities && isNameOversteped && !isCollectNameSpecialSign);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        saveMenuItem = menu.findItem(R.id.btn_menu_lib);
        // Starts disabled, so the unchanged name cannot be saved until the watcher approves an
        // edit.
        saveMenuItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_lib:
                newName = nameEdit.getText().toString().trim();

                // A name that trims to empty gets an explanatory dialog instead of a request.
                if (TextUtils.isEmpty(newName)) {
                    AlertDialogBuilder.from(this).setTitle((CharSequence) getString(R.string.tip))
                            .setMessage(R.string.collect_setting_name_modify_dialog)
                            .setNegativeListener((AlertDialogBuilder.OnDialogClickListener) null)
                            .create().show();

                } else {
                    ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), saveTask);

                    // The response arrives in onResponse, because this activity is passed as the
                    // callback.
                    saveTask = CloudApi.getInstance().setFavoriteName(this, collectType, newName);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(int httpCode, Object responseData, int errorCode) {
        // The loading dialog is dismissed on every response before the response is inspected.
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else {
            switch (httpCode) {
                // 135 is the reply code this screen handles for the rename. A body code of 200
                // means success, any other code shows the server's message, and a null body shows
                // a connection failure.
                case 135:
                    if (responseData != null) {
                        BaseResponse response = (BaseResponse) responseData;
                        if (response.getCode() == 200) {
                            saveName();
                        } else {
                            ToastUtils.showMessage(response.getErrorMsg());
                        }
                    } else {
                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                    }
                    break;
            }
        }
    }

    /**
     * Runs fetchAccountInfo off the main thread. Only a non-null result sends the refresh
     * broadcast, sets RESULT_OK with "collect_name" and finishes; on a null result the screen
     * stays open with no message.
     */
    public void saveName() {
        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                return CloudApi.getInstance().fetchAccountInfo(CollectNameModifyActivity.this);
            }

            @Override
            protected void onPostExecute(Object data) {
                super.onPostExecute(data);
                if (data != null) {
                    LibraryFragment.sendRefreshBroadcast(CollectNameModifyActivity.this, false);

                    Intent intent = new Intent();
                    intent.putExtra("collect_name", newName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }.execute();
    }
}
