package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * The role of one department ("group_data") in a library ("mount_id"): change it, or take the
 * department out of the library. RESULT_OK tells DepartmentFragment to reload.
 */
public class LibDepartmentDetailActivity extends BaseActivity implements HttpEngine.ResponseCallback,
        View.OnClickListener {

    private static final int REQUEST_SELECT_ROLE = 1016;

    private GroupData groupData;
    private MountInfo2 library;
    private ArrayList<EntRoleData> roles;
    private TextView roleText;
    private AsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_department_detail);

        groupData = getIntent().getParcelableExtra("group_data");
        library = MountDataBaseManager.getInstance().getMount(getIntent().getIntExtra("mount_id", 0));
        if (library == null) {
            finish();
            return;
        }
        setTitle(groupData.getName());
        roles = MountDataBaseManager.getInstance().getEntRoles(library.getEntId());

        ((TextView) findViewById(R.id.lib_department_name_tv)).setText(groupData.getName());
        roleText = (TextView) findViewById(R.id.lib_department_role_tv);
        roleText.setText(getRoleName(groupData.getLevel()));
        findViewById(R.id.lib_department_role_rl).setOnClickListener(this);
        findViewById(R.id.lib_department_remove_btn).setOnClickListener(this);
    }

    private String getRoleName(int roleId) {
        for (EntRoleData role : roles) {
            if (role.getId() == roleId) {
                return role.getName();
            }
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lib_department_role_rl:
                Intent intent = new Intent(this, RoleSelectedActivity.class);
                intent.putExtra("role_datas", roles);
                startActivityForResult(intent, REQUEST_SELECT_ROLE);
                break;
            case R.id.lib_department_remove_btn:
                DialogHelper.build(this)
                        .setMessage(getString(R.string.lib_department_remove_confirm))
                        .setOnPositiveListener(new DialogHelper.OnDialogListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface) {
                                task = CloudApi.getInstance().removeGroupFromLibrary(library.getEntId(), library.getOrgId(),
                                        groupData.getId(), LibDepartmentDetailActivity.this);
                                ToastUtils.showLoadingDialog(LibDepartmentDetailActivity.this,
                                        getString(R.string.lib_setting_dialog_loading), task);
                            }
                        })
                        .setOnNegativeListener(null)
                        .create()
                        .show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ROLE && resultCode == RESULT_OK) {
            int index = data.getIntExtra("role_selected_item", -1);
            if (index >= 0 && index < roles.size()) {
                task = CloudApi.getInstance().updateLibraryGroup(library.getEntId(), library.getOrgId(),
                        groupData.getId(), roles.get(index).getId(), this);
                ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), task);
                roleText.setTag(roles.get(index).getName());
            }
        }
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
        if (((BaseData) result).getCode() != 200) {
            ToastUtils.showToastText(((BaseData) result).getErrorMsg());
            return;
        }
        setResult(RESULT_OK);
        LibMemberActivity.sendMountUpdateBroadcast(library.getMountId(), this);
        switch (id) {
            case 152:
                roleText.setText((String) roleText.getTag());
                ToastUtils.showToast(R.string.tip_set_successful);
                break;
            case 150:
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
