/*
 * Builds a notification's title and content for an incoming chat message, choosing the text by the
 * prefix of its dialog id. Dialogs starting "remind:", "sys:" or "admin:" get fixed localized
 * titles. Any other dialog takes its title from the stored dialog's name and formats its content
 * for an image, a file or folder, or plain text. The sender id becomes the notify id, the dialog
 * id the key and the message act the action. Read is set only in the non-image ordinary branch,
 * from getRemindMe.
 */
package com.velvovik.cloud.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.ChatDataBaseManager;

public class NotificationData {

    private String title;
    private String content;
    private String key;
    private Bitmap avatar;
    private int notifyId;
    private boolean read = false;
    private String action;

    public static NotificationData fromMessage(DialogMessageData message) {
        NotificationData notificationData = new NotificationData();
        notificationData.setNotifyId(message.getSenderId());
        notificationData.setAvatar((Bitmap) null);
        notificationData.setKey(message.getDialogId());
        notificationData.setAction(message.getAct());

        // The sender's display name is looked up before branching and is used by the remind and
        // ordinary branches.
        String memberName = ChatDataBaseManager.getInstance().getDialogName(message.getDialogId(), message.getSenderId(), message);

        if (message.getDialogId().startsWith("remind:")) {
            // Only the first attached file is named; when files is null, title and content stay
            // null.
            if (message.getFiles() != null) {
                DialogMessageFileData file = message.getFiles().get(0);
                notificationData.setTitle(GKApplication.getInstance().getString(R.string.yk_notify_title_remind));
                notificationData.setContent(String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_remind),
                        memberName, file.getFilename()));

            }
        } else if (message.getDialogId().startsWith("sys:")) {
            OperationLogData sysLogData = message.getMetadata();
            // Only "bind_device" and "bbs_reply" set text; any other act leaves title and content
            // null.
            if (message.getAct().equals("bind_device")) {
                notificationData.setTitle(GKApplication.getInstance().getString(R.string.yk_notify_title_system));
                notificationData.setContent(String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_bind_device),
                        sysLogData.getDeviceName2()));
            } else if (message.getAct().equals("bbs_reply")) {
                notificationData.setTitle(GKApplication.getInstance().getString(R.string.yk_notify_title_system));
                notificationData.setContent(sysLogData.getBbsTitle());
            }

        } else if (message.getDialogId().startsWith("admin:")) {
            notificationData.setTitle(GKApplication.getInstance().getString(R.string.yk_notify_title_admin));
            notificationData.setContent(message.getContent());
        } else {
            // Ordinary dialogs take their title from the dialog record stored in
            // ChatDataBaseManager.
            DialogData dialogData = ChatDataBaseManager.getInstance().getDialogById(message.getDialogId());
            if (message.getHasImage()) {

                notificationData.setTitle(dialogData.getDialogName());
                // An image message shows the sender name with a bracketed image label, formatted
                // through the same template as plain text.
                notificationData.setContent(String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_file_message),
                        memberName, "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_img) + "]"));

            } else {
                String content = message.getContent();

                if (message.getFiles() != null && message.getFiles().size() > 0) {
                    DialogMessageFileData file = message.getFiles().get(0);
                    if (file.getDir() == 1) {//文件夹
                        content = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_folder) + "] " + file.getFilename();
                    } else {
                        content = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_file) + "] " + file.getFilename();
                    }
                    // E.g. memberName "Li" and file "a.txt" give "Li：[file label] a.txt"; an empty
                    // name drops the full-width colon as well.
                    content = memberName + (TextUtils.isEmpty(memberName) ? "" : "：") + content;
                } else {
                    // Plain text goes through the template with the sender name and the message
                    // content.
                    content = String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_file_message),
                            memberName, content);
                }
                notificationData.setTitle(dialogData.getDialogName());
                notificationData.setContent(content);

                // Read comes from getRemindMe only here; every other branch keeps the default
                // false.
                notificationData.setRead(message.getRemindMe());
            }
        }


        return notificationData;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isRead() {
        return read;
    }

    public void setAction(String action) {
        this.action = action;
    }

}
