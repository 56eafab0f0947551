package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.LibLogoData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Settings of one library ("mount_id"): name, description and logo, members, my rights, and quitting
 * or deleting the library, each as far as the library's rights allow. A changed name goes back
 * as "name" with RESULT_OK.
 */
public class LibSettingActivity extends BaseActivity implements HttpEngine.ResponseCallback, View.OnClickListener {

    protected int mountId;
    protected MountInfo2 library;
    private TextView nameText;
    private TextView descriptionText;
    private String newName;
    private String newDescription;
    private AsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_setting);
        setTitle(R.string.lib_setting_title);

        mountId = getIntent().getIntExtra("mount_id", 0);
        library = MountDataBaseManager.getInstance().getMount(mountId);
        if (library == null) {
            finish();
            return;
        }

        nameText = (TextView) findViewById(R.id.lib_setting_name_tv);
        descriptionText = (TextView) findViewById(R.id.lib_setting_description_tv);
        nameText.setText(library.getOrgName());
        descriptionText.setText(library.getOrgDescription());

        FilePermission permission = library.getMountProperty();
        boolean canManage = permission != null && permission.canManageOrg();
        setupRow(R.id.lib_setting_name_rl, canManage);
        setupRow(R.id.lib_setting_description_rl, canManage);
        setupRow(R.id.lib_setting_logo_rl, canManage);
        setupRow(R.id.lib_setting_member_rl, canManage && hasMembers());
        setupRow(R.id.lib_setting_permission_rl, hasMembers());
        setupRow(R.id.lib_setting_quit_btn, hasMembers() && permission != null && permission.canQuitOrg());
        setupRow(R.id.lib_setting_delete_btn, hasMembers() && permission != null && permission.canDeleteOrg());
    }

    /**
     * Whether the library has members and roles to manage; a personal library has none.
     */
    protected boolean hasMembers() {
        return true;
    }

    private void setupRow(int id, boolean visible) {
        View row = findViewById(id);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        row.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lib_setting_name_rl:
                showEditDialog(R.string.lib_setting_name, library.getOrgName(), true);
                break;
            case R.id.lib_setting_description_rl:
                showEditDialog(R.string.lib_setting_description, library.getOrgDescription(), false);
                break;
            case R.id.lib_setting_logo_rl:
                chooseLogo();
                break;
            case R.id.lib_setting_member_rl: {
                Intent intent = new Intent(this, LibMemberActivity.class);
                intent.putExtra("mount_id", mountId);
                startActivity(intent);
                break;
            }
            case R.id.lib_setting_permission_rl: {
                Intent intent = new Intent(this, LibPermissionActivity.class);
                intent.putExtra("mount_id", mountId);
                startActivity(intent);
                break;
            }
            case R.id.lib_setting_quit_btn:
                confirm(R.string.lib_setting_quit_confirm, true);
                break;
            case R.id.lib_setting_delete_btn:
                confirm(R.string.lib_setting_delete_confirm, false);
                break;
        }
    }

    private void showEditDialog(int titleRes, String text, final boolean isName) {
        final EditText editText = new EditText(this);
        editText.setText(text);
        DialogHelper.build(this)
                .setTitle(titleRes)
                .setView(editText)
                .setOnPositiveListener(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface) {
                        String value = editText.getText().toString().trim();
                        if (isName) {
                            if (TextUtils.isEmpty(value)) {
                                ToastUtils.showToast(R.string.lib_setting_name_empty);
                                return;
                            }
                            newName = value;
                            newDescription = null;
                            task = CloudApi.getInstance().updateLibraryName(LibSettingActivity.this, library.getOrgId(), value);
                        } else {
                            newName = null;
                            newDescription = value;
                            task = CloudApi.getInstance().updateLibraryDescription(LibSettingActivity.this, library.getOrgId(), value);
                        }
                        ToastUtils.showLoadingDialog(LibSettingActivity.this, getString(R.string.lib_setting_dialog_loading), task);
                    }
                })
                .setOnNegativeListener(null)
                .create()
                .show();
    }

    private void chooseLogo() {
        task = new AsyncTask<Void, Void, LibLogoListData>() {
            @Override
            protected LibLogoListData doInBackground(Void... params) {
                return CloudApi.getInstance().fetchLibraryLogos();
            }

            @Override
            protected void onPostExecute(LibLogoListData data) {
                super.onPostExecute(data);
                if (data == null || data.getList() == null) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    return;
                }
                final ArrayList<LibLogoData> logos = data.getList();
                String[] names = new String[logos.size()];
                for (int i = 0; i < logos.size(); i++) {
                    names[i] = logos.get(i).getDescription();
                }
                AlertDialogBuilder.getInstance(LibSettingActivity.this)
                        .setItems(names)
                        .setOnItemSelectListener(new AlertDialogBuilder.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int which) {
                                newName = null;
                                newDescription = null;
                                task = CloudApi.getInstance().updateLibraryLogo(LibSettingActivity.this, library.getOrgId(),
                                        logos.get(which).getValue());
                                ToastUtils.showLoadingDialog(LibSettingActivity.this, getString(R.string.lib_setting_dialog_loading), task);
                            }
                        })
                        .create()
                        .show();
            }
        }.execute();
    }

    private void confirm(int messageRes, final boolean quit) {
        DialogHelper.build(this)
                .setMessage(getString(messageRes))
                .setOnPositiveListener(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface) {
                        if (quit) {
                            task = CloudApi.getInstance().quitLibrary(LibSettingActivity.this, library.getOrgId());
                        } else {
                            task = CloudApi.getInstance().deleteLibrary(LibSettingActivity.this, library.getOrgId());
                        }
                        ToastUtils.showLoadingDialog(LibSettingActivity.this, getString(R.string.lib_setting_dialog_loading), task);
                    }
                })
                .setOnNegativeListener(null)
                .create()
                .show();
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        if (result == null) {
            ToastUtils.showToast(R.string.tip_connect_server_failed);
            return;
        }
        BaseData data = (BaseData) result;
        if (data.getCode() != 200) {
            ToastUtils.showToastText(data.getErrorMsg());
            return;
        }
        switch (id) {
            case 95:
                if (newName != null) {
                    MountDataBaseManager.getInstance().updateOrgName(library.getOrgId(), newName);
                    library.setOrgName(newName);
                    nameText.setText(newName);
                    Intent intent = new Intent();
                    intent.putExtra("name", newName);
                    setResult(RESULT_OK, intent);
                }
                if (newDescription != null) {
                    library.setOrgDescription(newDescription);
                    descriptionText.setText(newDescription);
                }
                newName = null;
                newDescription = null;
                LibraryFragment.sendRefreshBroadcast(this, false);
                break;
            case 87:
            case 107:
                // The library is gone for this account: back to the library list.
                MountDataBaseManager.getInstance().deleteMountsByOrgId(library.getOrgId());
                LibraryFragment.sendRefreshBroadcast(this, false);
                Intent intent = new Intent(this, MainViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
    }
}
