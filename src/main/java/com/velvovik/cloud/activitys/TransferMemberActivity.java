/*
 * Takes the member from the member_data extra, lets the user pick a second member, and then calls
 * removeContactMember with the enterprise id, the original member's id and the picked member's id.
 * Picking goes through MemberSelectActivity with the original member pre-listed, and the pick is
 * read back in onNewIntent. A warning dialog must be confirmed before the request starts.
 * onResponse ends the screen with RESULT_OK when the server returns code 200.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.data.ApiResponse;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class TransferMemberActivity extends BaseActivity implements View.OnClickListener, HttpEngine.ResponseCallback {

    private int entId;
    private View selectRow;
    private View okRow;
    private TextView selectedNameView;

    private MemberData originMember;
    private MemberData targetMember;

    private AsyncTask transferTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_transfer_member);
        setTitle(R.string.yk_transfer_member_title);

        // The launching intent must carry member_data. entId is taken from it and used for both
        // member selection and the API call.
        originMember = getIntent().getParcelableExtra("member_data");

        entId = originMember.getEntId();

        selectRow = findViewById(R.id.transfer_member_select_rl);
        okRow = findViewById(R.id.transfer_member_ok_rl);
        selectedNameView = (TextView)findViewById(R.id.transfer_member_select_name_tv);

        selectRow.setOnClickListener(this);
        okRow.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Each new intent replaces the chosen target and the name shown for it, and must carry
        // member_data.
        targetMember = intent.getParcelableExtra("member_data");
        selectedNameView.setText(targetMember.getName());

        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.transfer_member_select_rl:
                // The selection screen receives the original member in the member_in_dialog list,
                // together with the enterprise id and check mode 15.
                ArrayList<MemberData> preSelectedMembers = new ArrayList<>();
                preSelectedMembers.add(originMember);

                Intent intent = new Intent(this, MemberSelectActivity.class);
                intent.putExtra("ent_id", entId);
                intent.putExtra("member_in_dialog", preSelectedMembers);
                intent.putExtra("check_mode", 15);
                startActivity(intent);

                break;
            case R.id.transfer_member_ok_rl:

                // With no target chosen, only a hint dialog appears. With a target, a confirmation
                // naming the original member must be accepted before the request runs.
                if(targetMember == null){
                    DialogBuilder.from(this)
                            .setMessageRes(R.string.yk_transfer_member_tip)
                            .setPositiveListener((DialogBuilder.ButtonListener) null)
                            .create().show();
                }else{
                    DialogBuilder.from(this)
                        .setMessage(String.format(getString(R.string.yk_transfer_member_warn), originMember.getName()))
                        .setNegativeListener(null)
                        .setPositiveListener(new DialogBuilder.ButtonListener() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                ToastUtils.showLoading(TransferMemberActivity.this, getString(R.string.tip_is_loading), transferTask);
                                // The returned task is kept so that onDestroy can cancel a request
                                // that is still running.
                                transferTask = CloudApi.getInstance().removeContactMember(entId, String.valueOf(originMember.getMemberId()),
                                        targetMember.getMemberId(), TransferMemberActivity.this);
                            }
                        })
                        .create().show();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResponse(int apiKey, final Object data, int resultCode) {
        // Loading is dismissed on every response. resultCode 1 shows the network-unavailable
        // toast. Only apiKey 146 is handled further: a null body shows the connect-failed toast,
        // and any code other than 200 shows the server's error message.
        ToastUtils.dismissLoading(TransferMemberActivity.this);
        if (resultCode == 1) {
            ToastUtils.showToastRes(R.string.tip_net_is_not_available);
        } else if (apiKey == 146) {
            if (data != null) {
                ApiResponse response = (ApiResponse) data;
                if (response.getCode() == 200) {
                    setResult(RESULT_OK);
                    ToastUtils.showToastRes(R.string.contact_del_successful_toast);
                    finish();
                } else {
                    ToastUtils.showToast(response.getErrorMsg());
                }
            } else {
                ToastUtils.showToastRes(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) also allows the task's thread to be interrupted if the screen is destroyed
        // mid-request.
        if(transferTask != null){
            transferTask.cancel(true);
        }
    }
}
