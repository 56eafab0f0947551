/*
 * Lists the members who hold permissions on the folder passed in the "filedata" argument.
 * loadContent looks up the enterprise id for the mount, fills the list from member permission JSON
 * cached by MountDataBaseManager, shows the activity's loading indicator and starts a CloudApi
 * fetch. That fetch's AsyncTask is kept so onDetach can cancel it. A tag 173 reply with code 200
 * is saved to the cache and refreshMembers re-reads it into the adapter. A member click opens
 * FolderPermissionsActivity; an OK result, or clearing the search, refreshes from the cache. The
 * inherited loaded flag gates loading and search.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.listener.SearchListener;
import com.velvovik.library.HttpEngine.ResponseCallback;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class PermissionMemberFragment extends LoadableFragment implements MemberListAdapter.OnMemberClickListener, ResponseCallback, SearchListener {
    private ListView memberList;
    private MemberListAdapter memberAdapter;
    private FileData3 fileData;
    private TextView emptyText;
    private PermissionListData permissionData;
    private TextView emptyTipText;
    /**
     * Handle to the running permission fetch, kept only so onDetach can cancel it.
     */
    private AsyncTask loadTask;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.yk_fragment_permission_member, container, false/* do not attach to root */);
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        this.loadContent();
    }

    private void initViews(View view) {
        this.memberList = (ListView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.yk_common_empty_view_rl);
        this.emptyText = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        this.emptyTipText = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        this.memberList.setEmptyView(emptyView);
    }

    @Override
    public void loadContent() {
        // Stops a second load once loaded is set, and skips work while the fragment is not
        // attached.
        if(loaded || !isAdded()) {return;}

        this.emptyText.setText(R.string.tip_is_loading);
        this.fileData = getArguments().getParcelable("filedata");
        // Without a "filedata" argument it returns early, leaving loaded false and the loading
        // text showing.
        if(this.fileData == null) { return; }

        // The enterprise id is needed both to parse the cached JSON and to build the request.
        final int entId = MountDataBaseManager.getInstance().getEntIdByMountId(this.fileData.getMountId());
        //加载数据库权限
        permissionData = PermissionListData.parseMemberJson(
                MountDataBaseManager.getInstance().getMemberFolderPermission(this.fileData.getMountId(), this.fileData.getFullpath()),
                entId);
        ArrayList<MemberData> members = permissionData == null ? null : permissionData.getMembers();

        //加载界面
        memberAdapter = new MemberListAdapter(getActivity(), members, 3, this);
        // The adapter gets this fragment as its click listener, so taps arrive in onMemberClick.
        memberList.setAdapter(memberAdapter);
        ((BaseActivity)getActivity()).showLoading(true);
        // The reply arrives in onResponse under tag 173, which also hides the loading indicator
        // shown above.
        this.loadTask = CloudApi.getInstance().fetchMemberPermissions(this.fileData.getMountId(),
                entId,
                this.fileData.getFullpath(),
                this);
        // Set once the request is sent, not when the reply arrives.
        loaded = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null){
            // cancel(true) stops the fetch when the fragment leaves its activity.
            loadTask.cancel(true);
        }
    }

    @Override
    public void showLoadError() {
        // Clearing loaded first lets loadContent rebuild the adapter and fetch again.
        this.resetLoadedFlag();
        loadContent();
    }

    private void resetLoadedFlag(){
        loaded = false;
    }

    public void refreshMembers() {
        // loaded is cleared, then set again once the cache is re-read; with no adapter,
        // loadContent runs with the flag already cleared.
        resetLoadedFlag();
        if (memberAdapter != null) {
            // Takes the folder from the activity's intent under the same "filedata" key, not from
            // the fragment arguments.
            FileData3 fileData3 = getActivity().getIntent().getParcelableExtra("filedata");

            //重建权限数据
            int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData3.getMountId());
            permissionData = PermissionListData.parseMemberJson(
                    MountDataBaseManager.getInstance().getMemberFolderPermission(fileData3.getMountId(), fileData3.getFullpath()), entId);
            ArrayList<MemberData> members = permissionData == null ? null : permissionData.getMembers();

            //刷新ui
            memberAdapter.setItems(members);
            memberAdapter.notifyDataSetChanged();
            loaded = true;

            // After a refresh the empty view switches from loading text to the no-member text.
            this.emptyText.setText(R.string.no_member_data);
        }
        else {
            loadContent();
        }
    }

    @Override
    public void onResponse(int tag, Object object, int msg) {
        ((BaseActivity) getActivity()).showLoading(false);
        // msg 1 shows the network-unavailable dialog and skips all tag handling.
        if (msg == 1) {
            AppDialogs.showNetUnavailable();
            return;
        }

        switch (tag) {
            case 173: {
                if (null == object) {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    return;
                }

                PermissionListData data = (PermissionListData) object;
                if (data.getCode() == 200) { //请求成功
                    //更新数据库
                    MountDataBaseManager.getInstance().saveMemberFolderPermission(fileData.getMountId(), fileData.getFullpath(), data.getJson());
                    refreshMembers();
                } else {
                    ToastUtils.showToastMessage(data.getErrorMsg());
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1207:
                if (resultCode == Activity.RESULT_OK)
                {
                    // An OK result only re-reads the cache; it does not fetch again.
                    refreshMembers();
                }
                break;
        }
    }

    @Override
    public void onSearchTextChanged(String keyword) {
        if (loaded && isAdded() && memberAdapter != null) {
            memberAdapter.setKeyword(keyword);
            memberAdapter.getFilter().filter(keyword);
            // An empty keyword shows the no-member text with the tip hidden; any other keyword
            // shows the search-empty text with the tip visible.
            this.emptyText.setText(TextUtils.isEmpty(keyword) ? R.string.yk_empty_view_no_member_text : R.string.yk_search_empty_view_text);
            this.emptyTipText.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSearchCleared() {
        if (loaded && isAdded()) {
            // Clearing the search rebuilds the items from the cache instead of filtering with an
            // empty keyword, and the empty text becomes the no-member-data string.
            refreshMembers();
        }
    }

    @Override
    public void onMemberClick(MemberListAdapter adapter, View v, int position) {
        // The member is read from the adapter at the tapped position.
        MemberData memberData = (MemberData) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), FolderPermissionsActivity.class);
        intent.putExtra("member_data", memberData);
        intent.putExtra("filedata", fileData);
        intent.putExtra("permission_data", permissionData);
        // Request code 1207 is matched in onActivityResult above.
        startActivityForResult(intent, 1207);
    }
}
