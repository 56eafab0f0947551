/*
 * Walks the department tree of one enterprise level by level while keeping a selection that spans
 * levels. loadGroups fetches the children of one group id into the shared adapter and rebuilds
 * each item's checked flag from the selected list by id. parentIds is the stack of entered ids:
 * onEnterClick pushes onto it and onBackPressed pops from it. Check changes update selected, and
 * the OK menu returns it according to the check mode.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.DepartmentSelectAdapter;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.library.activitys.BaseActivity;

import java.util.ArrayList;

/**
 * Department picker of the enterprise "ent_id", one level at a time ("enter" opens the
 * sub-departments, back goes up). "check_mode" 16 picks one department and returns it as
 * "group_data"; 5 picks several, starting from "group_datas", and hands them back to
 * MemberDetailModifyActivity as "group_datas" and "groupids".
 */
public class DepartmentSelectActivity extends BaseActivity implements DepartmentSelectAdapter.DepartmentSelectListener {

    private int entId;
    private int checkMode;
    private ListView listView;
    private TextView emptyText;
    private DepartmentSelectAdapter adapter;
    /**
     * Holds at most one entry per group id. It outlives every list reload, so checks survive
     * moving between levels.
     */
    private ArrayList<GroupData> selected = new ArrayList<>();
    private ArrayList<Integer> parentIds = new ArrayList<>();
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_select);
        setTitle(R.string.department_select_title);

        entId = getIntent().getIntExtra("ent_id", 0);
        checkMode = getIntent().getIntExtra("check_mode", 16);
        // Preselected groups are copied in so they show as checked when their level loads.
        ArrayList<GroupData> preselected = getIntent().getParcelableArrayListExtra("group_datas");
        if (preselected != null) {
            selected.addAll(preselected);
        }

        listView = (ListView) findViewById(R.id.department_select_lv);
        emptyText = (TextView) findViewById(R.id.department_select_empty_tv);
        listView.setEmptyView(emptyText);
        adapter = new DepartmentSelectAdapter(this, new ArrayList<GroupData>(), this, false);
        listView.setAdapter(adapter);
        // Group id 0 is the level loaded at start, and loaded again when back empties the stack.
        loadGroups(0);
    }

    private void loadGroups(final int groupId) {
        emptyText.setText(R.string.tip_is_loading);
        loadTask = new AsyncTask<Void, Void, GroupListData>() {
            @Override
            protected GroupListData doInBackground(Void... params) {
                return CloudApi.getInstance().fetchGroups(entId, groupId);
            }

            @Override
            protected void onPostExecute(GroupListData data) {
                super.onPostExecute(data);
                if (data == null) {
                    emptyText.setText(R.string.tip_connect_server_failed);
                } else if (data.getCode() != 200) {
                    emptyText.setText(data.getErrorMsg());
                } else {
                    // A null group list becomes an empty one, so the no-department text shows.
                    ArrayList<GroupData> groups = data.getGroups() != null ? data.getGroups() : new ArrayList<GroupData>();
                    for (GroupData group : groups) {
                        // Each fetch returns new objects, so their checks come from matching ids
                        // in selected rather than from earlier objects.
                        group.setChecked(isSelected(group.getId()));
                    }
                    adapter.setList(groups);
                    adapter.notifyDataSetChanged();
                    emptyText.setText(R.string.yk_empty_view_no_department_text);
                }
            }
        }.execute();
    }

    private boolean isSelected(int groupId) {
        for (GroupData group : selected) {
            if (group.getId() == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first match. That is enough because onCheckChanged removes before every
     * add.
     */
    private void removeSelected(int groupId) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getId() == groupId) {
                selected.remove(i);
                return;
            }
        }
    }

    @Override
    public void onEnterClick(int position) {
        GroupData group = (GroupData) adapter.getItem(position);
        parentIds.add(group.getId());
        loadGroups(group.getId());
    }

    @Override
    public void onCheckChanged(boolean checked, int position) {
        GroupData group = (GroupData) adapter.getItem(position);
        // In the single mode any earlier pick, even one from another level, is dropped and the
        // visible items are unchecked before the new check is applied. The adapter gets the group
        // id, or -1 when unchecking.
        if (checkMode == 16) {
            // Only one department can be picked.
            selected.clear();
            for (GroupData item : adapter.getList()) {
                item.setChecked(false);
            }
            adapter.setSelectedPosition(checked ? group.getId() : -1);
        }
        group.setChecked(checked);
        // Removing before adding keeps one entry per id, even when the same item is checked twice.
        removeSelected(group.getId());
        if (checked) {
            selected.add(group);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_ok_menu) {
            if (checkMode == 5) {
                // The ids keep the order of selected, so picking groups 4 and then 9 sends [4, 9].
                int[] groupIds = new int[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    groupIds[i] = selected.get(i).getId();
                }
                Intent intent = new Intent(this, MemberDetailModifyActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing MemberDetailModifyActivity in this
                // task to the top and hands it the extras as a new intent, instead of stacking a
                // second instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("groupids", groupIds);
                intent.putExtra("group_datas", selected);
                startActivity(intent);
                finish();
            } else if (selected.size() > 0) {
                Intent data = new Intent();
                data.putExtra("group_data", selected.get(0));
                setResult(RESULT_OK, data);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After entering 7 and then 12 the stack is [7, 12]. Back reloads 7, a second back reloads
        // 0, and a third closes the picker.
        if (parentIds.size() > 0) {
            parentIds.remove(parentIds.size() - 1);
            loadGroups(parentIds.size() > 0 ? parentIds.get(parentIds.size() - 1) : 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
