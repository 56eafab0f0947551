/*
 * Shows the user's role name and five file permissions (preview, download, edit, delete, link) for
 * one library. onCreate fills a fresh MountInfo2 by mount id and binds the views, then loadRole
 * picks a permission set. When the enterprise id is 0, that set comes from the cached role list.
 * Otherwise it comes from the enterprise's role that matches the first non-zero role id, or is a
 * full owner set when there is no such id. applyPermissions then colours each label and shows or
 * hides its icon.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.net.DataClient;
import com.velvovik.cloud.util.EntRoleCache;
import com.velvovik.library.activitys.BaseActionBarActivity;

import java.util.ArrayList;

public class LibPermissionActivity extends BaseActionBarActivity {
    private TextView roleNameView, previewTextView, downloadTextView, editorTextView, deleteTextView, linkTextView;
    private ImageView previewIconView, downloadIconView, editorIconView, deleteIconView, linkIconView;
    /**
     * Filled by DataClient.loadLibrary; it supplies the enterprise id, role id and role list that
     * loadRole reads.
     */
    private MountInfo2 roleData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_role);
        setTitle(R.string.lib_setting_role_text);
        int mountId = getIntent().getIntExtra("mount_id", 0);
        roleData = new MountInfo2();
        // The library must be loaded and the views bound before loadRole runs, because loadRole
        // reads the former and writes the latter.
        DataClient.getInstance().loadLibrary(mountId, roleData);
        bindViews();
        loadRole();
    }

    private void loadRole() {
        String roleName = "";
        // With no enterprise id, the role comes from EntRoleCache; if that cache has no list, no
        // permissions are applied and the role name stays empty.
        if (roleData.getEntId() == 0) {
            int thisRoleId = roleData.getRoleId();
            EntRoleListData entRoleListData = EntRoleCache.getEntRoleList();
            if (entRoleListData != null && entRoleListData.getList() != null) {
                SparseArray<String> arrays = entRoleListData.generateRoleMapName();
                roleName = arrays.get(thisRoleId);
                SparseArray<EntRoleData> roleDataSparseArray = entRoleListData.generateRoleMap();
                FilePermission propertyData = roleDataSparseArray.get(thisRoleId).getPropertyData();
                applyPermissions(propertyData);
            }
        } else {
            // If no enterprise role matches the id, this default FilePermission is the one
            // applied.
            FilePermission fileState = new FilePermission();
            int roleId = findRoleId();
            if (roleId != -1) {
                DataClient dataClient = DataClient.getInstance();
                // Stops at the first enterprise role whose id matches.
                for (EntRoleData entRoleData : dataClient.getEntRoles(roleData.getEntId())) {
                    if (roleId == entRoleData.getId()) {
                        fileState = entRoleData.getPropertyData();
                        roleName = entRoleData.getName();
                        break;
                    }
                }
            } else {
                // With no non-zero role id, the user is shown as owner with all five permissions
                // granted.
                roleName = getString(R.string.lib_setting_owner_text);
                fileState.setLink(true);
                fileState.setDelete(true);
                fileState.setEdit(true);
                fileState.setPreview(true);
                fileState.setDownload(true);
            }
            applyPermissions(fileState);
        }
        roleNameView.setText(roleName);
    }

    /**
     * Returns the first non-zero id in the library's role list, or -1 when the list is empty or
     * all zero. For example, [0, 7, 9] gives 7.
     */
    private int findRoleId() {
        int roleId = -1;
        ArrayList<Integer> roleIds = roleData.getRoles();
        if (roleIds.size() > 0) {
            for (Integer id : roleIds) {
                if (id != 0) {
                    roleId = id;
                    break;
                }
            }
        }
        return roleId;
    }

    /**
     * Each granted permission gets color_2 text and a visible icon; each denied one gets color_9
     * text and its icon is hidden.
     */
    private void applyPermissions(FilePermission propertyData) {
        if (propertyData.canPreview()) {
            previewTextView.setTextColor(getResources().getColor(R.color.color_2));
            previewIconView.setVisibility(View.VISIBLE);
        } else {
            previewTextView.setTextColor(getResources().getColor(R.color.color_9));
            previewIconView.setVisibility(View.GONE);
        }
        if (propertyData.canDownload()) {
            downloadTextView.setTextColor(getResources().getColor(R.color.color_2));
            downloadIconView.setVisibility(View.VISIBLE);
        } else {
            downloadTextView.setTextColor(getResources().getColor(R.color.color_9));
            downloadIconView.setVisibility(View.GONE);
        }
        if (propertyData.canEdit()) {
            editorTextView.setTextColor(getResources().getColor(R.color.color_2));
            editorIconView.setVisibility(View.VISIBLE);
        } else {
            editorTextView.setTextColor(getResources().getColor(R.color.color_9));
            editorIconView.setVisibility(View.GONE);
        }
        if (propertyData.canDelete()) {
            deleteTextView.setTextColor(getResources().getColor(R.color.color_2));
            deleteIconView.setVisibility(View.VISIBLE);
        } else {
            deleteTextView.setTextColor(getResources().getColor(R.color.color_9));
            deleteIconView.setVisibility(View.GONE);
        }
        if (propertyData.canLink()) {
            linkTextView.setTextColor(getResources().getColor(R.color.color_2));
            linkIconView.setVisibility(View.VISIBLE);
        } else {
            linkTextView.setTextColor(getResources().getColor(R.color.color_9));
            linkIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the role label and the five text and icon pairs that applyPermissions updates.
     */
    private void bindViews() {
        roleNameView = (TextView) findViewById(R.id.tv_lib_setting_role);
        previewTextView = (TextView) findViewById(R.id.tv_lib_setting_role_preview);
        downloadTextView = (TextView) findViewById(R.id.tv_lib_setting_role_download);
        editorTextView = (TextView) findViewById(R.id.tv_lib_setting_role_editor);
        deleteTextView = (TextView) findViewById(R.id.tv_lib_setting_role_del);
        linkTextView = (TextView) findViewById(R.id.tv_lib_setting_role_link);
        previewIconView = (ImageView) findViewById(R.id.iv_lib_setting_role_preview);
        downloadIconView = (ImageView) findViewById(R.id.iv_lib_setting_role_download);
        editorIconView = (ImageView) findViewById(R.id.iv_lib_setting_role_editor);
        deleteIconView = (ImageView) findViewById(R.id.iv_lib_setting_role_del);
        linkIconView = (ImageView) findViewById(R.id.iv_lib_setting_role_link);
    }
}
