/*
 * Two tab labels drive one fragment container. onCreate reads the "filedata" extra, titles the
 * screen with its file name and opens the member tab. Each tab click goes through onClick to
 * showTab. showTab marks the chosen label as selected, builds a new fragment for that tab and
 * hands it the same FileData3 under "filedata".
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.fragmentitem.DepartmentFragment2;
import com.velvovik.cloud.fragmentitem.PermissionMemberFragment;
import com.velvovik.library.activitys.BaseActivity;

/**
 * Folder permissions of "filedata", in two tabs: members (PermissionMemberFragment) and
 * departments (DepartmentFragment2). A tap on an entry opens FolderPermissionsActivity.
 */
public class PermissionSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Required extra: onCreate calls getFilename on it at once, so starting this screen without
     * "filedata" fails there.
     */
    private FileData3 fileData;
    private TextView memberTab;
    private TextView departmentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_select);

        fileData = getIntent().getParcelableExtra("filedata");
        setTitle(fileData.getFilename());

        memberTab = (TextView) findViewById(R.id.permission_select_member_tab_tv);
        departmentTab = (TextView) findViewById(R.id.permission_select_department_tab_tv);
        memberTab.setOnClickListener(this);
        departmentTab.setOnClickListener(this);
        showTab(true);
    }

    /**
     * A new fragment is made on every switch, so each tab loads its list afresh.
     */
    private void showTab(boolean members) {
        memberTab.setSelected(members);
        departmentTab.setSelected(!members);
        // A tap on the tab already shown still replaces its fragment with a new one.
        Fragment fragment = members ? new PermissionMemberFragment() : new DepartmentFragment2();
        Bundle args = new Bundle();
        args.putParcelable("filedata", fileData);
        fragment.setArguments(args);
        // replace removes whatever fragment is in the container, so only one tab's fragment exists
        // at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.permission_select_fragment_container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.permission_select_member_tab_tv:
                showTab(true);
                break;
            case R.id.permission_select_department_tab_tv:
                showTab(false);
                break;
        }
    }
}
