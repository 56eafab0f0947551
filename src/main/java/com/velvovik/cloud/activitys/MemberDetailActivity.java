/*
 * Shows a member card from the passed MemberData, then refreshes it from two background requests
 * that report through onResponse. onResponse switches on the request id: member info replaces
 * memberData, group names fill the department line, the state change flips the state locally, and
 * a super-admin transfer closes the screen. Management buttons are shown only when the enterprise
 * grants rights and the member is not the current user. Every request task is kept in a field, so
 * onDestroy can cancel it.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Card of one enterprise member ("member_data", "ent_id"): avatar, name, e-mail, phone and
 * departments. Those who may manage members can edit the member (MemberDetailModifyActivity),
 * disable or enable the account, and remove it (TransferMemberActivity hands the member's data
 * over first); the super admin can pass the role on. RESULT_OK tells the caller the member list
 * changed. Opened from a dialog ("member_detail_view_from_dialog") only the card is shown.
 */
public class MemberDetailActivity extends BaseActivity implements HttpEngine.ResponseCallback, View.OnClickListener {

    private static final int REQUEST_MODIFY = 1;
    private static final int REQUEST_TRANSFER = 2;

    /**
     * Comes from "ent_id", or from the member itself when that extra is absent.
     */
    private int entId;
    private MemberData memberData;
    private TextView groupsText;
    private Button stateButton;
    /**
     * loadTask and groupTask track the refresh requests, and task tracks the latest state-change
     * or transfer request; onDestroy cancels each.
     */
    private AsyncTask loadTask;
    private AsyncTask groupTask;
    private AsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
        setTitle(R.string.member_detail_title);

        memberData = getIntent().getParcelableExtra("member_data");
        // The member's own enterprise id is the default, so a missing "ent_id" still gives a valid
        // value.
        entId = getIntent().getIntExtra("ent_id", memberData.getEntId());
        // TransferMemberActivity takes the enterprise from the member.
        memberData.setEntId(entId);
        boolean fromDialog = getIntent().getBooleanExtra("member_detail_view_from_dialog", false);

        groupsText = (TextView) findViewById(R.id.member_detail_groups_tv);
        stateButton = (Button) findViewById(R.id.member_detail_state_btn);
        showMember();

        EnterpriseData enterprise = MountDataBaseManager.getInstance().getEnt(entId);
        // Managing requires all of these: not opened from a dialog, an enterprise known to
        // MountDataBaseManager, admin or member-management rights, and a member other than the
        // signed-in user.
        boolean canManage = !fromDialog && enterprise != null
                && (enterprise.getEntAdmin() || enterprise.getEnableManageMember())
                && memberData.getMemberId() != CloudApi.getInstance().getMemberId();
        // Because canManage is checked first, enterprise is never null when getEntSuperAdmin is
        // called.
        boolean isSuperAdmin = canManage && enterprise.getEntSuperAdmin();
        setupButton(R.id.member_detail_modify_btn, canManage);
        setupButton(R.id.member_detail_state_btn, canManage);
        setupButton(R.id.member_detail_remove_btn, canManage);
        setupButton(R.id.member_detail_super_admin_btn, isSuperAdmin);

        // The card is already filled from the intent data; these calls refresh it. In onResponse,
        // case 141 is read as MemberData and case 190 as GroupListData.
        loadTask = CloudApi.getInstance().fetchMemberInfoAsync(entId, memberData.getMemberId(), this);
        groupTask = CloudApi.getInstance().fetchMemberGroupsAsync(entId, memberData.getMemberId(), this);
    }

    /**
     * A listener is attached even when the button is hidden; hidden views get no taps.
     */
    private void setupButton(int id, boolean visible) {
        View button = findViewById(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(this);
    }

    private void showMember() {
        AvatarLoader.getInstance().loadAvatar(this, memberData, (ImageView) findViewById(R.id.member_detail_avatar_iv));
        ((TextView) findViewById(R.id.member_detail_name_tv)).setText(memberData.getName());
        ((TextView) findViewById(R.id.member_detail_email_tv)).setText(memberData.getEmail());
        ((TextView) findViewById(R.id.member_detail_phone_tv)).setText(memberData.getPhone());
        // State 1 is an active account.
        stateButton.setText(memberData.getState() == MemberData.MEMBER_STATE_ENABLE ? R.string.member_detail_disable : R.string.member_detail_enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_detail_modify_btn: {
                Intent intent = new Intent(this, MemberDetailModifyActivity.class);
                intent.putExtra("member_data", memberData);
                intent.putExtra("ent_id", entId);
                startActivityForResult(intent, REQUEST_MODIFY);
                break;
            }
            case R.id.member_detail_state_btn:
                // Sends the opposite of the current state. The local state is flipped only after
                // the server confirms, in case 198.
                task = CloudApi.getInstance().updateContactMemberState(entId, String.valueOf(memberData.getMemberId()),
                        memberData.getState() == MemberData.MEMBER_STATE_ENABLE ? MemberData.MEMBER_STATE_DISABLE : MemberData.MEMBER_STATE_ENABLE, this);
                // The loading dialog is tied to the task and is dismissed in onResponse for ids
                // 198 and 200.
                ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), task);
                break;
            case R.id.member_detail_remove_btn: {
                Intent intent = new Intent(this, TransferMemberActivity.class);
                intent.putExtra("member_data", memberData);
                intent.putExtra("ent_id", entId);
                startActivityForResult(intent, REQUEST_TRANSFER);
                break;
            }
            case R.id.member_detail_super_admin_btn:
                // The transfer runs only after the positive button; the negative button just
                // closes the dialog.
                DialogHelper.build(this)
                        .setMessage(String.format(getString(R.string.member_detail_super_admin_confirm), memberData.getName()))
                        .setOnPositiveListener(new DialogHelper.OnDialogListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface) {
                                task = CloudApi.getInstance().transferSuperAdmin(entId, String.valueOf(memberData.getMemberId()),
                                        MemberDetailActivity.this);
                                ToastUtils.showLoadingDialog(MemberDetailActivity.this, getString(R.string.lib_setting_dialog_loading), task);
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
        // Any child returning OK means the member list may have changed, so the caller is told
        // through setResult.
        if (resultCode != RESULT_OK) {
            return;
        }
        setResult(RESULT_OK);
        // After a transfer the member has been removed, so the card closes. After an edit, both
        // requests run again to show the new data.
        if (requestCode == REQUEST_TRANSFER) {
            finish();
        } else {
            loadTask = CloudApi.getInstance().fetchMemberInfoAsync(entId, memberData.getMemberId(), this);
            groupTask = CloudApi.getInstance().fetchMemberGroupsAsync(entId, memberData.getMemberId(), this);
        }
    }

    @Override
    public void onResponse(int id, Object result, int errorCode) {
        // Only ids 198 and 200 show a loading dialog, so only they dismiss it.
        if (id == 198 || id == 200) {
            ToastUtils.dismissLoadingDialog(this);
        }
        // Error code 1 is reported as no network and stops handling before the result is read.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        // The two background loads, 141 and 190, fail silently. Failures of user actions show a
        // toast.
        if (result == null) {
            if (id != 141 && id != 190) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
            return;
        }
        BaseData data = (BaseData) result;
        // Any code other than 200 is treated as a failure.
        if (data.getCode() != 200) {
            if (id != 141 && id != 190) {
                ToastUtils.showToastText(data.getErrorMsg());
            }
            return;
        }
        switch (id) {
            case 141:
                MemberData member = (MemberData) result;
                // The fetched member carries the enterprise set here, so later edits and transfers
                // use the same enterprise.
                member.setEntId(entId);
                memberData = member;
                showMember();
                break;
            case 190:
                ArrayList<GroupData> groups = ((GroupListData) result).getGroups();
                StringBuilder names = new StringBuilder();
                // Names are joined with ", ", for example groups A and B give "A, B". A null list
                // leaves the line empty.
                if (groups != null) {
                    for (GroupData group : groups) {
                        if (names.length() > 0) {
                            names.append(", ");
                        }
                        names.append(group.getName());
                    }
                }
                groupsText.setText(names.toString());
                break;
            case 198:
                // Flipped locally instead of reloaded; showMember then relabels the button for the
                // new state.
                memberData.setState(memberData.getState() == MemberData.MEMBER_STATE_ENABLE ? MemberData.MEMBER_STATE_DISABLE : MemberData.MEMBER_STATE_ENABLE);
                showMember();
                setResult(RESULT_OK);
                break;
            case 200:
                ToastUtils.showToast(R.string.tip_set_successful);
                setResult(RESULT_OK);
                // After the role passes on, the current user's management rights may differ, so
                // the card closes.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each cancel is guarded because a task is set only when its request was started.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (groupTask != null) {
            groupTask.cancel(true);
        }
        if (task != null) {
            task.cancel(true);
        }
    }
}
