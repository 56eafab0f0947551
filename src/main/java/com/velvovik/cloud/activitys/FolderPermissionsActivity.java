package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * The rights of one member ("member_data") or one department ("group_data") on the folder
 * "filedata". The whole permission list of the folder ("permission_data") is sent with the
 * changed entry; on success it is also stored locally and RESULT_OK is returned.
 */
public class FolderPermissionsActivity extends BaseActivity implements HttpEngine.ResponseCallback {

    private static final String[] PERMISSION_KEYS = {"file_preview", "file_read", "file_upload",
            "file_write", "file_link", "file_delete"};

    private FileData3 fileData;
    private MemberData memberData;
    private GroupData groupData;
    private PermissionListData permissionData;
    private CheckBox[] permissionChecks = new CheckBox[PERMISSION_KEYS.length];
    private String permissionJson;
    private AsyncTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_permissions);

        fileData = getIntent().getParcelableExtra("filedata");
        memberData = getIntent().getParcelableExtra("member_data");
        groupData = getIntent().getParcelableExtra("group_data");
        permissionData = getIntent().getParcelableExtra("permission_data");

        ArrayList<String> current;
        if (memberData != null) {
            setTitle(memberData.getName());
            current = memberData.getPermissions();
        } else {
            setTitle(groupData.getName());
            current = groupData.getPermissions();
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.folder_permissions_ll);
        for (int i = 0; i < PERMISSION_KEYS.length; i++) {
            CheckBox check = new CheckBox(this);
            check.setText(PermissionTable.permissionLabels.get(PERMISSION_KEYS[i]));
            check.setChecked(current != null && current.contains(PERMISSION_KEYS[i]));
            container.addView(check);
            permissionChecks[i] = check;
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
            savePermissions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void savePermissions() {
        if (permissionData == null) {
            permissionData = new PermissionListData();
        }
        ArrayList<String> permissions = new ArrayList<>();
        for (int i = 0; i < PERMISSION_KEYS.length; i++) {
            if (permissionChecks[i].isChecked()) {
                permissions.add(PERMISSION_KEYS[i]);
            }
        }
        boolean isGroup = memberData == null;
        if (isGroup) {
            if (permissionData.getGroups() == null) {
                ArrayList<GroupData> groups = new ArrayList<>();
                groups.add(groupData);
                permissionData.setGroups(groups);
            }
            permissionData.setGroupPermissions(groupData.getId(), permissions);
            permissionJson = permissionData.toGroupJson();
        } else {
            if (permissionData.getMembers() == null) {
                ArrayList<MemberData> members = new ArrayList<>();
                members.add(memberData);
                permissionData.setMembers(members);
            }
            permissionData.setMemberPermissions(memberData.getMemberId(), permissions);
            permissionJson = permissionData.toMemberJson();
        }
        saveTask = CloudApi.getInstance().setFilePermission(this, fileData.getMountId(), fileData.getFullpath(),
                permissionJson, isGroup);
        ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), saveTask);
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (id == 154) {
            if (result == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else if (((BaseData) result).getCode() == 200) {
                if (memberData == null) {
                    MountDataBaseManager.getInstance().saveGroupFolderPermission(fileData.getMountId(), fileData.getFullpath(), permissionJson);
                } else {
                    MountDataBaseManager.getInstance().saveMemberFolderPermission(fileData.getMountId(), fileData.getFullpath(), permissionJson);
                }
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
        super.onDestroy();
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }
}
