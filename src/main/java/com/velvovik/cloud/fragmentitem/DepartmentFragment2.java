/*
 * Shows the department (group) permissions of the folder passed in the "filedata" argument.
 * loadContent first fills the list from permission JSON cached by MountDataBaseManager, then asks
 * CloudApi for fresh group permissions with this fragment as callback. A tag 174 reply with code
 * 200 is saved to the cache, and refreshDepartments re-reads that cache into the adapter. Tapping
 * a department opens FolderPermissionsActivity, and an OK result forces a full reload; the
 * inherited loaded flag gates loading and search filtering.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.listener.SearchListener;
import com.velvovik.library.HttpEngine.ResponseCallback;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class DepartmentFragment2 extends LoadableFragment implements AdapterView.OnItemClickListener, ResponseCallback, SearchListener {

    private ListView departmentList;
    private DepartmentListAdapter adapter;
    private FileData3 fileData;
    private TextView emptyText;
    /**
     * Last group permission data parsed from the cache; it may be null, in which case the adapter
     * gets a null list, and it is handed on to FolderPermissionsActivity on click.
     */
    private PermissionListData departmentData;
    private TextView emptyTipText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.department_fragment, container, false/* do not attach to root */);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        this.loadContent();
    }

    private void initViews(View view) {
        this.departmentList = (ListView) view.findViewById(R.id.department_list);
        View emptyView = view.findViewById(R.id.yk_common_empty_view_rl);
        this.emptyText = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        this.emptyTipText = (TextView)emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        // One empty view serves three states: loading text, no-department text, or search-empty
        // text with its tip.
        this.departmentList.setEmptyView(emptyView);
        this.departmentList.setOnItemClickListener(this);
    }

    @Override
    public void loadContent() {
        // Stops a second load once loaded is set, and skips work while the fragment is not
        // attached.
        if (loaded || !isAdded()) { return; }

        this.emptyText.setText(R.string.tip_is_loading);
        this.fileData = getArguments().getParcelable("filedata");
        // Without a "filedata" argument it returns early, leaving loaded false and the loading
        // text showing.
        if (this.fileData == null) { return; }

        // Cached data is shown at once, before the network reply arrives.
        departmentData = PermissionListData.parseGroupJson(MountDataBaseManager.getInstance().getGroupFolderPermission(fileData.getMountId(), fileData.getFullpath()));
        ArrayList<GroupData> departments = departmentData == null ? null : departmentData.getGroups();
        this.adapter = new DepartmentListAdapter(getActivity(), departments, new SparseArray(), 1);
        this.departmentList.setAdapter(adapter);
        // The reply comes back through onResponse under tag 174.
        CloudApi.getInstance().fetchGroupPermissions(fileData.getMountId(), fileData.getFullpath(), this);

        // Set once the request is sent, not when the reply arrives, so a failed reply does not
        // unlock another load by itself.
        loaded = true;
    }

    @Override
    public void showLoadError() {
        // Clearing loaded makes loadContent rebuild the adapter from the cache and fetch again;
        // both an OK activity result and refreshDepartments without an adapter use this path.
        if(loaded) {
            loaded = false;
        }
        loadContent();
    }

    public void refreshDepartments() {
        // A null adapter means loadContent never got past its argument check, so it falls back to
        // a full load.
        if (adapter != null) {
            //重建权限数据
            departmentData = PermissionListData.parseGroupJson(MountDataBaseManager.getInstance().getGroupFolderPermission(fileData.getMountId(), fileData.getFullpath()));
            ArrayList<GroupData> departments = departmentData == null ? null : departmentData.getGroups();
            adapter.updateData(departments, new SparseArray<String>());
            adapter.notifyDataSetChanged();
            // After a refresh the empty view switches from loading text to the no-department text.
            this.emptyText.setText(R.string.yk_empty_view_no_department_text);
        } else {
            showLoadError();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupData groupData = (GroupData) parent.getItemAtPosition(position);

        Intent intent = new Intent(getActivity(), FolderPermissionsActivity.class);
        intent.putExtra("group_data", groupData);
        intent.putExtra("filedata", fileData);
        intent.putExtra("permission_data", departmentData);
        // Request code 1207 is matched in onActivityResult below.
        startActivityForResult(intent, 1207);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1207:
                // Only RESULT_OK reloads; a cancelled permission screen leaves the list as it is.
                if(resultCode == Activity.RESULT_OK){
                    showLoadError();
                }
                break;
        }
    }

    @Override
    public void onResponse(int tag, Object object, int msg) {

        Activity activity = getActivity();
        // The reply can arrive after the fragment has left its activity, so the loading indicator
        // is hidden only when an activity exists.
        if (activity != null) {
            ((BaseActivity) activity).showLoading(false);
        }
        // msg 1 shows the network-unavailable dialog and skips all tag handling.
        if (msg == 1) {
            AppDialogs.showNetUnavailable();
            return;
        }

        switch (tag) {
            case 174: {
                if (null == object) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    return;
                }

                PermissionListData data = (PermissionListData) object;
                if (data.getCode() == 200) { //请求成功
                    //更新数据库
                    MountDataBaseManager.getInstance().saveGroupFolderPermission(fileData.getMountId(), fileData.getFullpath(), data.getJson());
                    refreshDepartments();
                } else {
                    ToastUtils.showToastMessage(data.getErrorMsg());
                }
                break;
            }
        }
    }

    @Override
    public void onSearchTextChanged(String keyword) {
        if (loaded && isAdded() && adapter != null) {
            adapter.setKeyword(keyword);
            adapter.getFilter().filter(keyword);
            // An empty keyword shows the no-department text with the tip hidden; any other keyword
            // shows the search-empty text with the tip visible.
            this.emptyText.setText(TextUtils.isEmpty(keyword) ? R.string.yk_empty_view_no_department_text : R.string.yk_search_empty_view_text);
            this.emptyTipText.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSearchCleared() {
        if (loaded && isAdded()) {
            // Passing "" resets the adapter filter and restores the normal empty text.
            onSearchTextChanged("");
        }
    }
}
