/*
 * Adds members to a library or a department group through CloudApi, showing a loading dialog bound
 * to each returned task, and handles both outcomes in the single onResponse callback. The context
 * field is overwritten by whichever add call ran last, and onResponse uses it to dismiss the
 * dialog and start activities. The request code picks how the response is cast and reported, and
 * cancelTasks stops whichever tasks are still held.
 */
package com.velvovik.cloud.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.activitys.EntDepartmentActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.data.MemberError;
import com.velvovik.cloud.data.MemberListData2;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.ToastUtils;

public class LibMemberAdder implements HttpEngine.ResponseCallback {

    /**
     * Shared by both add calls and read later in onResponse, so it must be set before the request
     * is sent.
     */
    private Context context;
    private AsyncTask memberTask;
    private AsyncTask departmentTask;

    public void addMembers(Context context, int entId, int library, String members, int inheritance) {
        this.context = context;
        memberTask = CloudApi.getInstance().addLibraryMember(library, members, inheritance, this);
        // A null task means no request was started, so no loading dialog is shown.
        if (memberTask != null) {
            ToastUtils.showLoadDialog(context, context.getString(R.string.lib_setting_dialog_loading), memberTask);
        }
    }

    public void addToDepartment(Context context, int libId, int groupId, String memberIds) {
        this.context = context;
        departmentTask = CloudApi.getInstance().addGroupMember(libId, groupId, memberIds, this);
        if (departmentTask != null) {
            ToastUtils.showLoadDialog(context, context.getString(R.string.tip_is_loading), departmentTask);
        }
    }

    /**
     * Tasks are cancelled with interruption; fields are not cleared, so finished tasks are
     * cancelled again harmlessly.
     */
    public void cancelTasks() {
        if (memberTask != null) {
            memberTask.cancel(true);
        }
        if (departmentTask != null) {
            departmentTask.cancel(true);
        }
    }

    @Override
    public void onResponse(int requestCode, Object response, int status) {
        // The dialog is dismissed first so it closes on every outcome, including unknown request
        // codes.
        ToastUtils.dismissLoadDialog(context);
        // Status 1 shows the no-network toast whatever the request code.
        if (status == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (requestCode == 148) {
            if (response != null) {
                MemberListData2 memberData = (MemberListData2) response;

                if (memberData.getCode() == 200) {
                    // Success and failure lists are checked independently, so a partial result
                    // shows both the success toast and the failure message.
                    if (memberData.getMembers().size() > 0) {
                        ToastUtils.showToast(R.string.contact_add_successful_toast);
                        Intent intent = new Intent(context, LibMemberActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to an existing activity instance and
                        // delivers this intent to it, instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("refresh_view", 0);
                        context.startActivity(intent);
                    }

                    if (memberData.getErrorMembers().size() > 0) {
                        String name = "";
                        for (MemberError error : memberData.getErrorMembers()) {
                            name = name + "," + error.getName();
                        }
                        // Drops the leading comma, e.g. errors A and B build ",A,B" and become
                        // "A,B"; the size check guarantees the string is not empty.
                        name = name.substring(1);
                        ToastUtils.showMessage(String.format(context.getString(R.string.contact_add_member_fail_format), name));
                    }
                } else {
                    ToastUtils.showMessage(memberData.getErrorMsg());
                }

            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 196) {

            if (response != null) {
                BaseData baseData = (BaseData) response;
                if (baseData.getCode() == 200) {
                    Intent intent = new Intent(context, EntDepartmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("refresh_view", true);
                    context.startActivity(intent);
                } else {
                    ToastUtils.showMessage(baseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }

    }

}
