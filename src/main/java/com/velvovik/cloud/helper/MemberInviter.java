/*
 * Builds a chat message and hands it to the socket chat manager with a callback that toasts only
 * on failure. Forwarding copies the original's content, file and permission fields into a new
 * message for the target dialog; inviting sends a member_add message whose params carry the member
 * ids.
 */
package com.velvovik.cloud.helper;

import android.content.Context;

import com.velvovik.cloud.R;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Forwards a chat message to another dialog and adds members to a dialog, both over the chat
 * socket.
 */
public class MemberInviter {

    public void forwardMessage(final Context context, DialogData dialog, DialogMessageData message) {
        // A fresh message is sent rather than the original, so the original keeps its own dialog
        // id and timestamp while the copy is stamped with the current time.
        DialogMessageData copy = new DialogMessageData();
        copy.setAct(message.getAct());
        copy.setContent(message.getContent());
        copy.setFileJson(message.getFileJson());
        copy.setPermissionJson(message.getPermissionJson());
        copy.setProperty(message.getProperty());
        copy.setDialogId(dialog.getDialogId());
        copy.setDateline(System.currentTimeMillis());
        SocketChatManager.getInstance().sendMessage(copy, new SocketChatManager.ResultCallback() {
            @Override
            public void onResult(int requestCode, Object responseData, boolean isFailure, int errorCode) {
                // Success is silent; only a failure is reported, as a toast from the string
                // resource.
                if (isFailure) {
                    ToastUtils.showToastRes(R.string.tip_connect_server_failed);
                }
            }
        }, dialog);
    }

    public void inviteMembers(Context context, String dialogId, ArrayList<MemberData> members) {
        // Ids are copied in list order, e.g. members with ids 7 and 9 give {7, 9}; an empty list
        // sends an empty array.
        int[] memberIds = new int[members.size()];
        for (int i = 0; i < memberIds.length; i++) {
            memberIds[i] = members.get(i).getMemberId();
        }
        DialogMessageData message = new DialogMessageData();
        message.setAct("member_add");
        message.setDialogId(dialogId);
        message.setDateline(System.currentTimeMillis());
        // The act and dialog id appear both on the message and in the params map sent with it.
        HashMap<String, Object> params = new HashMap<>();
        params.put("act", "member_add");
        params.put("dialog_id", dialogId);
        params.put("dialog_member", memberIds);
        SocketChatManager.getInstance().sendMessage(message, new SocketChatManager.ResultCallback() {
            @Override
            public void onResult(int requestCode, Object responseData, boolean isFailure, int errorCode) {
                if (isFailure) {
                    ToastUtils.showToastRes(R.string.tip_connect_server_failed);
                }
            }
        }, params);
    }
}
