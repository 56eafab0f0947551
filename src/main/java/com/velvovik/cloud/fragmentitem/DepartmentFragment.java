/*
 * Lists the departments (groups) of one library mount, loads them in the background, and filters
 * them by search text. setDepartment picks the enterprise and mount and clears the inherited
 * `loaded` flag. loadContent then starts a fetch, and its result is wrapped in an adapter along
 * with a map of role ids to names for the enterprise. An OK result from the department detail
 * screen forces a reload, notifies member listeners and marks the data as changed. The `loaded`
 * flag decides whether loadContent refetches and whether search applies.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.activitys.LibDepartmentDetailActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.callback.OnSearchListener;
import com.velvovik.library.exception.RequestException;
import com.velvovik.library.exception.DataException;

import java.util.ArrayList;

public class DepartmentFragment extends LoadableFragment implements AdapterView.OnItemClickListener, OnSearchListener {
    /**
     * Lets onActivityResult tell results from the detail screen apart from other results.
     */
    private static final int REQUEST_CODE_DEPARTMENT_DETAIL = 1200;

    private ListView listView;
    private TextView emptyText;
    private TextView emptyTipText;
    private DepartmentListAdapter adapter;
    /**
     * Kept so onDetach can cancel a fetch that is still running.
     */
    private AsyncTask loadTask;

    private int entId;
    private int mountId;
    private MountInfo2 mountData;
    /**
     * Set only when the detail screen returns OK, and never reset here, so it reports any change
     * made during this fragment's life.
     */
    private boolean dataChanged;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the tapped group and the current mount id to the detail screen, which reports
        // back through onActivityResult.
        GroupData groupData = (GroupData) adapter.getItem(i);
        Intent intent = new Intent(getActivity(), LibDepartmentDetailActivity.class);
        intent.putExtra("group_data", groupData);
        intent.putExtra("mount_id", mountId);
        startActivityForResult(intent, REQUEST_CODE_DEPARTMENT_DETAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.department_fragment, container, false);
        initViews(mainView);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading waits until here because loadContent writes to views set up by initViews and
        // requires isAdded.
        loadContent();
    }

    private void initViews(View mainView) {
        listView = (ListView) mainView.findViewById(R.id.department_list);
        View emptyView = mainView.findViewById(R.id.yk_common_empty_view_rl);
        emptyText = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        emptyTipText = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        // The list shows this view while empty, and its text tracks the state: loading, no
        // network, no departments, or no search hits.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
    }

    /**
     * Must be called before loadContent, since mountData is read by the background fetch and
     * clearing `loaded` makes the next loadContent refetch.
     */
    public void setDepartment(int entId, int mountId) {
        loaded = false;
        this.entId = entId;
        this.mountId = mountId;
        this.mountData = MountDataBaseManager.getInstance().getMount(mountId);
    }

    @Override
    public void loadContent() {
        // Once a load succeeds, repeat calls do nothing until `loaded` is cleared.
        if (!loaded && isAdded()) {
            emptyText.setText(R.string.tip_is_loading);
            fetchDepartments();
        }
    }

    private void fetchDepartments() {
        // Without a network no task starts and `loaded` stays false, so a later loadContent tries
        // again.
        if (!CloudHelper.isNetAvailable()) {
            emptyText.setText(R.string.tip_net_is_not_available);
            AppDialogs.showNetUnavailable();
        } else {
            loadTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    ArrayList<GroupData> datas = new ArrayList<GroupData>();
                    try {
                        // On DataException `datas` stays an empty list, so the result is an empty
                        // adapter and `loaded` still becomes true.
                        datas = ContactMemberFetcher.getInstance().getGroupsInLibrary(mountData);
                    } catch (DataException e) {
                        e.printStackTrace();
                    }

                    // Returning null for a cancelled task makes onPostExecute skip building the
                    // adapter.
                    return isCancelled() ? null : datas;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if (!isCancelled()) {
                        if (o != null) {
                            ArrayList<GroupData> data = (ArrayList<GroupData>) o;
                            ArrayList<EntRoleData> smallEntRoleDatas = MountDataBaseManager.getInstance().getEntRoles(entId);
                            SparseArray<String> roles = new SparseArray<String>();
                            // Keys each role by its id, so a role with id 3 named "Editor" is
                            // found by roles.get(3) when rows show role names.
                            for (EntRoleData smallEntRoleData : smallEntRoleDatas) {
                                roles.put(smallEntRoleData.getId(), smallEntRoleData.getName());
                            }
                            // Each successful load replaces the adapter, which drops any keyword
                            // set by an earlier search.
                            adapter = new DepartmentListAdapter(getActivity(), data, roles, 0);
                            listView.setAdapter(adapter);
                            loaded = true;
                        }
                        // Set after every uncancelled result, and visible only while the list has
                        // no rows.
                        emptyText.setText(R.string.yk_empty_view_no_department_text);

                    }
                }
            }.execute();
        }
    }

    @Override
    public void showLoadError() {
        // Clearing `loaded` turns this into a forced reload, because loadContent ignores calls
        // once a load has succeeded.
        if (loaded) {
            loaded = false;
        }

        loadContent();
    }

    public void onMemberAdded() {
        showLoadError();
        LibMemberActivity.notifyMembersChanged(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_DEPARTMENT_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    onMemberAdded();
                    dataChanged = true;
                }
                break;
        }
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void onSearchChanged(String text) {
        // Searches before the first successful load are ignored because there is no adapter to
        // filter yet.
        if (loaded && isAdded() && adapter != null) {
            adapter.setKeyword(text);
            adapter.getFilter().filter(text);
            emptyText.setText(TextUtils.isEmpty(text) ? R.string.yk_empty_view_no_department_text
                    : R.string.yk_search_empty_view_text);
            // The extra tip appears only while a search keyword is active.
            emptyTipText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void clearSearch() {
        if (loaded && isAdded()) {
            // An empty keyword resets the filter and restores the plain empty-list message.
            onSearchChanged("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            // After cancelling, doInBackground returns null and onPostExecute checks isCancelled,
            // so no views are touched after detach.
            loadTask.cancel(true);
        }
    }

    public ArrayList<GroupData> getDepartments() {
        // Returns a new empty list before the first successful load.
        return adapter != null ? adapter.getDataList() : new ArrayList<GroupData>();
    }
}
