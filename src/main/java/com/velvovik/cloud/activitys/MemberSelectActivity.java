/*
 * Hosts MemberListFragment and feeds it mode, limits and already-taken members through the
 * SelectContainer host callbacks. The panel and this activity share the selection list through
 * setItems and getSelectedItems. In mode 3, confirming turns the selection into member ids and
 * opens EntLibraryFilePermissionsActivity with the file. In mode 15 the fragment handles the pick,
 * and confirming here does nothing.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.fragmentitem.MemberListFragment;
import com.velvovik.cloud.views.SelectContainer;
import com.velvovik.library.activitys.BaseActivity;

import java.util.ArrayList;

/**
 * Colleague picker over the common contacts (MemberListFragment). "check_mode" 3 picks up to nine
 * colleagues to send "filedata" to; 15 picks the member who takes over a removed member's data
 * (the fragment opens TransferMemberActivity on a tap). "member_in_dialog" lists members that are
 * already taken.
 */
public class MemberSelectActivity extends BaseActivity implements SelectContainer.SelectContainerHost,
        SelectContainer.RoleVisibilityChecker, View.OnClickListener {
    /**
     * Filled by ButterKnife.bind through MemberSelectActivityUnbinder; it must be bound before
     * selectPanel.bindView uses it.
     */
    @BindView(R.id.select_container_ll)
    LinearLayout mLl_containerView;

    private static final int MAX_SELECT_COUNT = 9;

    private int checkMode;
    private SelectContainer<MemberData> selectPanel;
    /**
     * Raw list of selected items, handed to selectPanel. setItems replaces the reference and
     * passes the new list to the panel again, so both keep using the same list.
     */
    private ArrayList selectedMembers = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_select);
        ButterKnife.bind(this);

        // Defaults to mode 3, the send-to-colleagues picker.
        checkMode = getIntent().getIntExtra("check_mode", 3);
        setTitle(checkMode == 15 ? R.string.member_select_transfer_title : R.string.member_select_title);

        selectPanel = new SelectContainer<MemberData>(this, this);
        selectPanel.bindView(mLl_containerView);
        selectPanel.setConfirmListener(this);
        selectPanel.setMembers(selectedMembers);

        MemberListFragment fragment = new MemberListFragment();
        // A missing "ent_id" is passed to the fragment as 0.
        fragment.setParams(checkMode, getIntent().getIntExtra("ent_id", 0));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.member_select_fragment_container, fragment).commit();
    }

    @Override
    public void addListener(SelectContainer.SelectListener listener, String key) {
        selectPanel.addListener(listener, key);
    }

    @Override
    public void setItems(ArrayList items) {
        selectedMembers = items;
        selectPanel.setMembers(selectedMembers);
    }

    @Override
    public int getMode() {
        return checkMode;
    }

    /**
     * getMaxCount and getLimit both return 9.
     */
    @Override
    public int getMaxCount() {
        return MAX_SELECT_COUNT;
    }

    @Override
    public int getLimit() {
        return MAX_SELECT_COUNT;
    }

    @Override
    public ArrayList getSelectedItems() {
        return selectedMembers;
    }

    @Override
    public ArrayList<MemberData> getMemberList() {
        // A missing extra becomes an empty list, so callers never get null.
        ArrayList<MemberData> members = getIntent().getParcelableArrayListExtra("member_in_dialog");
        return members != null ? members : new ArrayList<MemberData>();
    }

    @Override
    public FileData3 getCurrentFolder() {
        // Null when the intent carries no "filedata".
        return getIntent().getParcelableExtra("filedata");
    }

    @Override
    public boolean isRoleVisible() {
        // Role labels are never shown in this picker.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the panel's confirm button in mode 3 acts. In mode 15, and for any other view, this
        // method does nothing.
        if (v.getId() == R.id.select_container_member_selected_confirm_btn && checkMode == 3) {
            ArrayList<Integer> memberIds = new ArrayList<>();
            // Every selected item is cast to MemberData; an item of another type would throw.
            for (Object item : selectedMembers) {
                memberIds.add(((MemberData) item).getMemberId());
            }
            Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
            intent.putExtra("filedata", getCurrentFolder());
            intent.putExtra("send_file_type", getIntent().getIntExtra("send_file_type", 0));
            // Only ids are sent on, together with the same file and send type this screen
            // received.
            intent.putExtra("member_ids", memberIds);
            startActivity(intent);
        }
    }
}
