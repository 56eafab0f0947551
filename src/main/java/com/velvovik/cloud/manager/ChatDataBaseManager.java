package com.velvovik.cloud.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.DialogReadState;
import com.velvovik.cloud.data.DialogSetting;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.NotificationData;
import com.velvovik.cloud.data.OperationLogData;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.database.DatabaseOperator;
import com.velvovik.library.AppUtils;
import com.velvovik.library.exception.ProcessException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.DigestUtil;
import com.velvovik.library.util.FileInfoUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.nativelib.PiecesCombineInvoker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class ChatDataBaseManager extends AbstractChatManager {

    public void setReminderListener(ReminderListener reminderListener) {
        this.reminderListener = reminderListener;
    }

    /**
     * Readers fetch columns by position (content at 3, stat at 7 and so on). The same array,
     * joined with commas, is the column list for inserts and for queryMessages' SELECT, so the
     * order must not change.
     */
    private static final String[] MESSAGE_COLUMNS = {"id",//0
            "dateline",//1
            "sender",//2
            "content",//3
            "file",//4
            "property",//5
            "act",//6
            "stat",//7
            "metadata",//8
            "permission",//9
            "file_name",//10
    };

    /**
     * getDialogById and queryDialogs read these by position (sticky at 7, entid at 8, setting at
     * 10). The names are spelled exactly as the dialog_list columns are written elsewhere in this
     * class.
     */
    private static final String[] DIALOG_COLUMNS = {"dialogid",//0
            "dateline",//1
            "lastmessage",//2
            "name",//3
            "createdateline",//4
            "type",//5
            "creator",//6
            "sticky",//7
            "entid",//8
            "file",//9
            "setting",//10
            "mountid",//11
            "unreadcoount",//12
            "getmessagedateline",//13
    };

    private static final String[] MEMBER_COLUMNS = {"memberid",//0
            "entid",//1
            "membername",//2
    };

    private static final String[] RELATIVE_COLUMNS = {"memberid",//0
            "dialogid",//1
            "joindateline",//2
    };

    private static final int MEMBER_COLUMN_COUNT = MEMBER_COLUMNS.length;
    /**
     * The joined member query selects memberid, entid and membername from dialog_member, then
     * memberid, dialogid and joindateline from dialog_member_relative. With three member columns
     * this is 3 + 1 = 4, the relative dialogid.
     */
    private static final int DIALOG_ID_INDEX = MEMBER_COLUMNS.length + 1;
    /**
     * 3 + 2 = 5, the joindateline of the joined SELECT. The index follows MEMBER_COLUMNS' length
     * while the SELECT text is written out by hand, so changing one means changing the other.
     */
    private static final int JOIN_DATELINE_INDEX = MEMBER_COLUMNS.length + 2;

    private static final String[] DIALOG_PIECES_COLUMNS = {"dialogid",//0
            "pieces",//1
    };

    /**
     * queryUnreadCounts keeps a dialog with one of these prefixes even when its entid is not among
     * the known enterprise ids.
     */
    private static final ArrayList<String> SPECIAL_DIALOG_PREFIXES = new ArrayList<>();

    static {
        SPECIAL_DIALOG_PREFIXES.add("sys:");
        SPECIAL_DIALOG_PREFIXES.add("link:");
        SPECIAL_DIALOG_PREFIXES.add("remind:");
    }

    public DialogsChangedListener dialogsChangedListener;
    private HashMap<String, MessageReceiver> messageReceivers;
    private ReminderListener reminderListener;
    private static final int MSG_NOTIFY_IM_RECV_NEW_MESSAGE = 1;
    private static final int MSG_UPDATE_ALL_LAST_MESSAGE = 2;
    private static final int MSG_NOTIFY_IM_NEW_MESSAGE_REMIND = 4;
    private String databaseKey;

    /**
     * The JVM initialises the holder on the first getInstance call, which gives lazy, once-only
     * creation without explicit locking.
     */
    private static class InstanceHolder {
        private static final ChatDataBaseManager INSTANCE = new ChatDataBaseManager();
    }

    public static ChatDataBaseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ChatDataBaseManager() {

    }

    /**
     * Bound to the main looper, so listener and receiver callbacks run on the main thread. The
     * manager is held weakly, and messages arriving after it is gone are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ChatDataBaseManager> managerRef;

        public MessageHandler(ChatDataBaseManager manager) {
            super(Looper.getMainLooper());
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatDataBaseManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case MSG_NOTIFY_IM_RECV_NEW_MESSAGE:
                    manager.dispatchMessage((DialogMessageData) msg.obj);
                    break;
                case MSG_UPDATE_ALL_LAST_MESSAGE:
                    if (manager.dialogsChangedListener != null) {
                        manager.dialogsChangedListener.onDialogsChanged();
                    }
                    break;
                case MSG_NOTIFY_IM_NEW_MESSAGE_REMIND:
                    // Reminders are raised only while the app is in the background and push
                    // messages are allowed in the settings.
                    if (!AppUtils.getInstance().isForeground() && AppSettings.isAccessPushMessage(AppUtils.getInstance())) {
                        NotificationData data = (NotificationData) msg.obj;
                        if (data != null && manager.reminderListener != null) {
                            try {
                                String dialogId = data.getKey();
                                // getDialogById never returns null, so an unknown dialog yields an
                                // empty DialogData here rather than an exception.
                                DialogData dialogData = ChatDataBaseManager.getInstance().getDialogById(dialogId);
                                DialogSetting dialogSetting = dialogData.getFileInfo();

                                // A not-disturb dialog suppresses the reminder for unread data;
                                // read data still goes to the listener.
                                if (dialogSetting != null
                                        && dialogSetting.getNotDisturb()
                                        && !data.isRead()) {
                                    return;
                                }
                                manager.reminderListener.onReminderReceived(data);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

            }
        }
    }

    private final Handler handler = new MessageHandler(this);

    public interface DialogsChangedListener {
        void onDialogsChanged();
    }

    public interface MessageReceiver {
        void onMessageReceived(DialogMessageData data);
    }

    public interface ReminderListener {
        void onReminderReceived(NotificationData data);
    }

    /**
     * isCreateNew picks a writable over a readable handle. Returns null when opening fails,
     * including the IllegalArgumentException getDatabaseKey throws while the account id is 0.
     * Every caller checks for null and then does nothing.
     */
    private SQLiteDatabase getDatabase(boolean isCreateNew) {
        SQLiteDatabase db = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(AppUtils.getInstance());

        try {
            db = (isCreateNew) ?
                    databaseHelper.getWritableDatabase(getDatabaseKey())
                    : databaseHelper.getReadableDatabase(getDatabaseKey());
        } catch (SQLiteException e) {
            Logger.createFile("ChatDataBaseManager", "getDB:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.createFile("ChatDataBaseManager", "getDB:" + e.getMessage());
        }

        return db;
    }

    /**
     * Quotes the value for inline SQL and doubles single quotes: a'b becomes 'a''b'.
     * String.valueOf turns a null id into the four-letter text null, so a null id matches only a
     * row holding that text.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * dialogId must not be null.
     */
    private boolean hasSpecialPrefix(String dialogId) {
        for (String prefix : SPECIAL_DIALOG_PREFIXES) {
            if (dialogId.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every row in the dialog's table with the same content and a stat above 1.
     */
    public void deleteFailedMessages(DialogMessageData message) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            String tableName = getMessageTableName(message.getDialogId());

            if (db != null && db.isOpen()) {
                DatabaseOperator.getInstance().delete(tableName,
                        "content= ? AND stat>1",
                        new String[]{message.getContent()},
                        db);
            }
        }

    }


    public void deleteMessage(DialogMessageData mMessageData) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            String tableName = getMessageTableName(mMessageData.getDialogId());
            if (db != null && db.isOpen()) {
                DatabaseOperator.getInstance().delete(tableName,
                        "id=" + sqlString(mMessageData.getMessageId()),
                        (String[]) null,
                        db);
            }
        }
    }

    /**
     * Existence check by message id; false when the database is unavailable. resendMessage relies
     * on this to add each tip only once.
     */
    public boolean hasMessage(DialogMessageData data) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            String tableName = getMessageTableName(data.getDialogId());
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query(tableName,
                        MESSAGE_COLUMNS,
                        "id=" + sqlString(data.getMessageId()),
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null) {
                    boolean isExist = cursor.getCount() > 0;
                    cursor.close();
                    return isExist;
                }


            }
            return false;
        }
    }

    /**
     * Wraps the message in a one-item batch so it takes the realtime path of insertMessages. Any
     * pending dialog-list refresh is cancelled and rescheduled, so a burst of saves produces one
     * onDialogsChanged call 300 ms after the last.
     */
    public void saveMessage(DialogMessageData message) {
        ArrayList<DialogMessageData> messages = new ArrayList<>();
        messages.add(message);
        saveMessages(messages);
        handler.removeMessages(MSG_UPDATE_ALL_LAST_MESSAGE);
        handler.sendEmptyMessageDelayed(MSG_UPDATE_ALL_LAST_MESSAGE, 300);

    }

    /**
     * The stored time is the revision when non-zero, otherwise the dateline: revision 0 with
     * dateline 500 gives 500, and revision 800 gives 800. Only new messages extend the dynamic
     * range, and only flags 0 and 3 move getmessagedateline. Both steps run before the message is
     * saved.
     */
    public void saveMessageAndNotify(DialogMessageData message, boolean newMessage) {

        if (newMessage) {
            updateDialogDynamicDateline(message.getDialogId(),
                    message.getRevision() == 0 ? message.getDateline() : message.getRevision());
        }
        if (message.getFlags() == 3
                || message.getFlags() == 0) {
            ChatDataBaseManager.getInstance().updateLastMessageDateline(message.getDialogId(),
                    message.getRevision() == 0 ? message.getDateline() : message.getRevision());
        }
        saveMessage(message);
    }

    /**
     * dateline is the primary key of the message table, so this touches at most one row; the
     * select only checks that the row exists.
     */
    public void updateMessageStat(String dialogId, long dateline, int Stat) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                String tableName = getMessageTableName(dialogId);
                Cursor cursor = DatabaseOperator.getInstance().query(tableName,
                        MESSAGE_COLUMNS,
                        "dateline=" + dateline,
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        ContentValues values = new ContentValues();
                        values.put("stat", Stat);
                        DatabaseOperator.getInstance().update(tableName,
                                values,
                                "dateline=" + dateline,
                                null,
                                db);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Only callbacks with origin 2 are handled; all others are ignored.
     */
    public void resendMessage(String dialogId, long dateline) {
        DialogMessageData messageData = getMessageByDateline(dialogId, dateline);
        DialogData dialogData = getDialogById(dialogId);
        SocketChatManager.getInstance().sendMessage(messageData, new SocketChatManager.ResultCallback() {
            @Override
            public void onResult(int origin, Object obj, boolean isSuccess, int code) {
                switch (origin) {
                    case 2:
                        if (isSuccess) {
                            DialogMessageData messageData = (DialogMessageData) obj;
                            messageData.setFlags(3);
                            ChatDataBaseManager.getInstance().saveMessageAndNotify(messageData, true);

                            // The tip uses the current time as its dateline, which is the table's
                            // primary key. Its id is derived from the failed message's dateline,
                            // so a second resend of the same message finds the tip by id and adds
                            // no other.
                            DialogMessageData messageErrorTip = new DialogMessageData();
                            messageErrorTip.setDateline(System.currentTimeMillis());
                            messageErrorTip.setDialogId(messageData.getDialogId());
                            messageErrorTip.setFlags(0);
                            messageErrorTip.setSenderId(CloudApi.getInstance().getMemberId());
                            messageErrorTip.setMessageId("error_message_" + messageData.getDateline());

                            // Codes 40314 and 40315 each add their own localized tip. Any other
                            // code on success shows the connecting toast.
                            if (code == 40314) {
                                if (!ChatDataBaseManager.getInstance().hasMessage(messageErrorTip)) {
                                    messageErrorTip.setContent(GKApplication.getInstance().getString(R.string.yk_dialog_message_ent_member_disable_tip));
                                    messageErrorTip.setAct("message_ent_member_disable");
                                    ChatDataBaseManager.getInstance().saveMessageAndNotify(messageErrorTip, true);
                                }

                            } else if (code == 40315) {
                                if (!ChatDataBaseManager.getInstance().hasMessage(messageErrorTip)) {
                                    messageErrorTip.setContent(GKApplication.getInstance().getString(R.string.yk_dialog_message_ent_member_quit_tip));
                                    messageErrorTip.setAct("message_ent_member_quit");
                                    ChatDataBaseManager.getInstance().saveMessageAndNotify(messageErrorTip, true);
                                }

                            } else {
                                ToastUtils.showToast(R.string.tip_is_connecting_chat_service);
                            }
                        } else if (obj != null) {
                            // Saving with flags 0 first and then deleting same-content rows with
                            // stat above 1 keeps the resent copy, whose row now has stat 0.
                            DialogMessageData messageData = (DialogMessageData) obj;
                            messageData.setFlags(0);
                            ChatDataBaseManager.getInstance().saveMessageAndNotify(messageData, true);
                            ChatDataBaseManager.getInstance().deleteFailedMessages(messageData);
                        }
                        break;
                }
            }
        }, dialogData);
    }

    /**
     * Never returns null. With no database or no matching row it returns an empty
     * DialogMessageData that carries no dialog id.
     */
    public DialogMessageData getMessageByDateline(String dialogId, long dateline) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            DialogMessageData message = new DialogMessageData();
            if (db != null && db.isOpen()) {
                String tableName = getMessageTableName(dialogId);
                Cursor cursor = DatabaseOperator.getInstance().query(tableName,
                        MESSAGE_COLUMNS,
                        "dateline=" + dateline,
                        null,
                        null,
                        db,
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        message.setDialogId(dialogId);
                        message.setContent(cursor.getString(3));
                        message.setDateline(cursor.getLong(1));
                        message.setSenderId(cursor.getInt(2));
                        message.setFlags(cursor.getInt(7));
                        message.setAct(cursor.getString(6));
                        message.setMessageId(cursor.getString(0));
                        message.setFileJson(cursor.getString(4));
                        message.setProperty(cursor.getString(5));
                        message.setMetadataJson(cursor.getString(8));
                        message.setPermissionJson(cursor.getString(9));
                    }
                    cursor.close();
                }
            }
            return message;
        }
    }

    /**
     * Builds display text from the metadata for each known act. An unknown act sets empty content,
     * which processMessageText turns into a ProcessException, so queryMessages drops the message.
     */
    private void fillSystemMessageText(DialogMessageData message) {
        OperationLogData logData = message.getMetadata();
        switch (message.getAct()) {
            case "service_overdue":
                //服务过期
                String productName = logData.getProductName();
                int remainDays = logData.getRemainDays();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_service_overdue),
                        productName,
                        remainDays,
                        GKApplication.getInstance().getString(R.string.app_name)));
                break;
            case "login_diff_ip"://识别到异地登录
            case "login_other_place":
                String device = logData.getDeviceName2();
                // A device name is shown wrapped in corner brackets; an empty one falls back to
                // the web-version wording.
                if (TextUtils.isEmpty(device)) {
                    device = GKApplication.getInstance().getString(R.string.sys_message_device_web_version);
                } else {
                    device = "「" + device + "」";
                }
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_login_other_place),
                        DateUtil.formatDate(message.getDateline()),
                        logData.getPlace(),
                        device,
                        logData.getClientIp(),
                        GKApplication.getInstance().getString(R.string.app_name)));
                break;
            case "bind_device":
                device = logData.getDeviceName2();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_bind_device),
                        device,
                        logData.getClientIp(),
                        logData.getPlace()));
                break;
            case "join_org"://加入组织
                String orgName = logData.getOrgName();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_join_org),
                        orgName));
                break;
            case "join_ent"://加入企业
                String entName = logData.getEntName();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_join_ent),
                        entName));
                break;

            case "quit_org"://退出组织
                orgName = logData.getOrgName();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_quit_org), orgName));

                break;

            case "quit_ent"://退出企业
                entName = logData.getEntName();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_quit_ent), entName));

                break;
            case "modify_member": {
                message.setContent(GKApplication.getInstance().getString(R.string.sys_message_you_modify_your_account_info));
                break;
            }
            case "modify_ent_member": { //改变状态
                if (logData.getState() == 1) {
                    message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_modify_member_state_normal),
                            logData.getEntName()));
                } else {
                    message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_modify_member_state_disable),
                            logData.getEntName()));
                }

                break;
            }
            case "modify_member_ent":
                String enableCreateOrgStr = "";
                String enablePublishNoticeStr = "";
                String enableManageGroups = "";

                ArrayList<String> fields = logData.getUpdateFields();

                // Without an update field list the content is left as received.
                if (fields == null) {
                    break;
                }
                if (fields.contains("enable_create_org")) {
                    enableCreateOrgStr = GKApplication.getInstance().getString(logData.getEnableCreateOrg() ? R.string.sys_message_enable_create_org : R.string.sys_message_disable_create_org);
                }
                if (fields.contains("enable_publish_notice")) {
                    enablePublishNoticeStr = GKApplication.getInstance().getString(logData.getEnablePublishNotice() ? R.string.sys_message_enable_publish_notice : R.string.sys_message_disable_publish_notice);
                }

                if (fields.contains("enable_manage_groups")) {
                    ArrayList<Integer> manageGroupEntIds = logData.getPropertyInfo().getManageGroupEntIds();
                    if (manageGroupEntIds != null && manageGroupEntIds.size() > 0) {
                        // A 0 entry in the managed-group list selects the enterprise-wide wording;
                        // any other non-empty list selects the department wording.
                        enableManageGroups = manageGroupEntIds.contains(0) ? GKApplication.getInstance().getString(R.string.yk_sys_message_enable_manage_enterprise_member) : GKApplication.getInstance().getString(R.string.yk_sys_message_enable_manage_department_member);
                    }
                }

                String strTemp = enableCreateOrgStr + enablePublishNoticeStr + enableManageGroups;
                // When no recognised field changed the content is empty, so the message is dropped
                // like an unknown act.
                if (strTemp.isEmpty()) {
                    message.setContent("");
                } else {
                    message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_modify_member_permissions),
                            logData.getEntName(), strTemp));
                }

                break;
            case "bbs_reply":
                String bbsTitle = logData.getBbsTitle();
                message.setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_bbs_reply), bbsTitle, message.getContent()));
                break;
            case "tutorial":
                // tutorial messages belong to the current member's system dialog
                message.setDialogId("sys:" + CloudApi.getInstance().getMemberId());
                message.setContent(logData.getBbsTitle());
                break;
            default:
                message.setContent("");
                break;
        }

    }

    /**
     * Only sys: dialogs, tutorial messages and link: dialogs are rewritten. Other messages pass
     * unchanged and never throw. When the dialog id is not sys:, act must be non-null, and after a
     * rewrite content must be non-null. Throws ProcessException when the rewrite leaves nothing to
     * show.
     */
    public void processMessageText(DialogMessageData message) throws ProcessException {
        if (!TextUtils.isEmpty(message.getDialogId())) {
            if (message.getDialogId().startsWith("sys:")
                    || message.getAct().equals("tutorial")) {
                fillSystemMessageText(message);
                if (message.getContent().isEmpty()) {
                    throw new ProcessException("deal nothing");
                }
            } else if (message.getDialogId().startsWith("link:")) {
                fillLinkMessageText(message);
                if (message.getContent().isEmpty()) {
                    throw new ProcessException("deal nothing");
                }
            }
        }
    }

    /**
     * Unlike system messages, an unknown act here leaves the content as it was, so such a message
     * survives only if it already had text.
     */
    private void fillLinkMessageText(DialogMessageData message) {
        OperationLogData logData = message.getMetadata();
        String opName = logData.getOpName();
        String fullPath = logData.getFullPath();
        String linkUrl = logData.getLinkUrl();
        switch (message.getAct()) {
            case "link_visit":
                message.setContent(String.format(
                        GKApplication.getInstance().getString(R.string.link_message_visit),
                        opName,
                        fullPath,
                        linkUrl));
                break;
            case "link_download":
                message.setContent(String.format(
                        GKApplication.getInstance().getString(R.string.link_message_download),
                        opName,
                        fullPath,
                        linkUrl));
                break;
            case "link_save":
                message.setContent(String.format(
                        GKApplication.getInstance().getString(R.string.link_message_save),
                        opName,
                        fullPath,
                        linkUrl));
                break;
            case "link_upload":
                message.setContent(String.format(
                        GKApplication.getInstance().getString(R.string.link_message_upload),
                        opName,
                        fullPath,
                        linkUrl));
                break;

        }
    }

    /**
     * Sorts in place, oldest first. The comparator also handles Long, which sortDatelines uses.
     */
    public void sortMessagesByDateline(ArrayList<DialogMessageData> messages) {
        Collections.sort(messages, new MessageTimeComparator());
    }

    public void sortDatelines(ArrayList<Long> datelines) {
        Collections.sort(datelines, new MessageTimeComparator());
    }

    /**
     * Folds everything in the dynamic table into one range from the smallest to the largest
     * dateline, then empties the table. Datelines 300, 100 and 200 add the range 100-300.
     */
    public void combineDialogDatelines(String dialogId) {
        ArrayList<Long> datelines = getInstance().getDialogDynamicDatelines(dialogId);
        if (datelines != null && datelines.size() > 0) {
            getInstance().sortDatelines(datelines);

            Logger.e("ChatDataBaseManager", "combineAndClearDialogDynamicDateline:" + datelines.get(0) + "-" + datelines.get(datelines.size() - 1));
            //把动态时间表合并到时间区间表
            combineDialogPieces(dialogId, datelines.get(0), datelines.get(datelines.size() - 1));
            // Cleared only after the fold, so the datelines are kept if combining throws.
            getInstance().clearDynamicDatelines(dialogId);
        }
    }

    /**
     * The first entry of an empty dynamic table is a start point, so a later fold covers the gap
     * back to the last known message. With getmessagedateline 100 and a new message at 250 the
     * table gets 100 and 250. When 0 or 250 is stored, the dialog's own dateline is used as the
     * start instead.
     */
    public void updateDialogDynamicDateline(String dialogId, long datelineNew) {
        if (getInstance().isDynamicTableEmpty(dialogId)) {
            long datelineCache = getInstance().getLastMessageDateline(dialogId);
            long datelineStart = (datelineCache == 0 || datelineCache == datelineNew) ? getInstance().getDialogById(dialogId).getDateline() : datelineCache;
            getInstance().insertDialogDynamicDateline(dialogId, datelineStart);
            getInstance().insertDialogDynamicDateline(dialogId, datelineNew);
        } else {
            getInstance().insertDialogDynamicDateline(dialogId, datelineNew);
        }
    }

    /**
     * The new range is appended after a comma and the combiner merges the ranges. An empty or null
     * result leaves the stored pieces unchanged.
     */
    public void combineDialogPieces(String dialogId, long datelineStart, long datelineEnd) {
        String oldDialogPieces = getDialogPieces(dialogId);
        String newDialogPieces = oldDialogPieces + (TextUtils.isEmpty(oldDialogPieces) ? "" : ",") + formatPiecesRange(datelineStart, datelineEnd);
        String outputDialogPieces = PiecesCombineInvoker.combine(newDialogPieces);

        Logger.e("ChatDataBaseManager", "combineDialogPieces=>newDialogPieces: " + newDialogPieces);
        Logger.e("ChatDataBaseManager", "combineDialogPieces=>outputDialogPieces: " + outputDialogPieces);
        if (outputDialogPieces != null && !outputDialogPieces.isEmpty()) {
            saveDialogPieces(dialogId, outputDialogPieces);
        }
    }

    /**
     * Ascending list; empty when the database or the dynamic table is missing.
     */
    public ArrayList<Long> getDialogDynamicDatelines(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            String tableName = getDynamicTableName(dialogId);
            ArrayList<Long> datelines = new ArrayList<>();
            if (db != null && db.isOpen() && DatabaseOperator.getInstance().tableExists(tableName, db)) {
                Cursor cursor = DatabaseOperator.getInstance().query(tableName,
                        new String[]{"dateline"},
                        null,
                        null,
                        null,
                        db,
                        "dateline ASC ",
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {//循环 获取所有消息
                        long dateline = cursor.getLong(0);
                        datelines.add(dateline);

                        cursor.moveToNext();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return datelines;
        }
    }

    /**
     * The dynamic table is created on first use; if that fails the dateline is dropped silently. A
     * dateline already present is not inserted again.
     */
    public void insertDialogDynamicDateline(String dialogId, long dateline) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "insertDialogDynamicDateline=>" + dateline);

            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                String tableName = getDynamicTableName(dialogId);
                if (!DatabaseOperator.getInstance().tableExists(tableName, db)) {
                    if (!createDatelineTable(db, tableName)) {
                        return;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("dateline", dateline);

                Cursor dateTableCursor = DatabaseOperator.getInstance().query(tableName, new String[]{"dateline"},
                        "dateline=" + dateline,
                        null,
                        null,
                        db,
                        null,
                        null);

                if (dateTableCursor == null || dateTableCursor.getCount() == 0) {
                    DatabaseOperator.getInstance().insert(tableName, "dateline", values, db);
                }
                if (dateTableCursor != null) {
                    dateTableCursor.close();
                    dateTableCursor = null;
                }
            }

        }
    }

    /**
     * One pieces row per dialog: inserted the first time, replaced afterwards.
     */
    public void saveDialogPieces(String dialogId, String outputDialogPieces) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "insertDialogPieces: " + dialogId + " " + outputDialogPieces);
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("dialogid", dialogId);
                values.put("pieces", outputDialogPieces);

                Cursor piecesCursor = DatabaseOperator.getInstance().query("dialog_pieces",
                        DIALOG_PIECES_COLUMNS,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);
                if (piecesCursor == null || piecesCursor.getCount() == 0) {
                    DatabaseOperator.getInstance().insert("dialog_pieces",
                            DateUtil.join(DIALOG_PIECES_COLUMNS, ","),
                            values,
                            db);
                } else {
                    DatabaseOperator.getInstance().update("dialog_pieces",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                }
                if (piecesCursor != null) {
                    piecesCursor.close();
                    piecesCursor = null;
                }
            }
        }
    }

    public boolean isDialogPiecesExist(String dialogId) {
        return !getDialogPieces(dialogId).isEmpty();
    }

    /**
     * Starts the pieces of a dialog from the messages already stored for it: one range from the
     * oldest to the newest dateline. A dialog without stored messages gets no pieces.
     */
    public void initDialogPieces(String dialogId) {
        long first = 0;
        long last = 0;
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            if (db != null && db.isOpen()) {
                String tableName = getMessageTableName(dialogId);
                if (DatabaseOperator.getInstance().tableExists(tableName, db)) {
                    Cursor cursor = DatabaseOperator.getInstance().rawQuery("SELECT MIN(dateline), MAX(dateline) FROM "
                            + tableName + " WHERE dateline > ?", new String[]{"0"}, db);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            first = cursor.getLong(0);
                            last = cursor.getLong(1);
                        }
                        cursor.close();
                    }
                }
            }
        }
        if (first > 0 && last > 0) {
            saveDialogPieces(dialogId, formatPiecesRange(first, last));
        }
    }

    /**
     * A dialog that is stored locally goes back to the message list when its screen closes.
     */
    public boolean shouldBackToMessageView(String dialogId) {
        return hasDialog(dialogId);
    }

    /**
     * Returns an empty string when the dialog has no pieces row or the database is unavailable;
     * callers test isEmpty.
     */
    public String getDialogPieces(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            String pieces = "";
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_pieces", new String[]{"pieces"},
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    pieces = cursor.getString(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            Logger.e("ChatDataBaseManager", "getDialogPieces=>" + dialogId + " " + pieces);
            return pieces;
        }

    }

    /**
     * Start 100 and end 250 give 100-250.
     */
    public String formatPiecesRange(long datelineStart, long datelineEnd) {
        return datelineStart + "-" + datelineEnd;
    }

    /**
     * Only the last comma-separated piece is read: 100-200,300-450 gives [300, 450]. An empty
     * string gives an empty list, and a non-numeric part throws NumberFormatException.
     */
    public ArrayList<Long> parseDatelineRange(String pieces) {
        ArrayList<Long> range = new ArrayList<>();
        if (!pieces.isEmpty()) {
            String[] pieceSplit = pieces.split(",");
            String lastPiece = pieceSplit[pieceSplit.length - 1];
            String[] datelineSplit = lastPiece.split("-");
            for (int i = 0; i < datelineSplit.length; i++) {
                range.add(Long.parseLong(datelineSplit[i]));
            }
        }
        return range;
    }


    /**
     * The whole batch is written in one transaction under the lock. Tutorial messages are moved to
     * the current member's sys: dialog before the table name is derived, so they land in that
     * table. A row is found by dateline and replaced, otherwise inserted. historyMessage or
     * onlySave suppresses every kind of notification.
     */
    private void insertMessages(ArrayList<DialogMessageData> messages,
                               boolean historyMessage,
                               boolean onlySave) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "insertDialogMessageData");
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                // 创建未创建的表
                for (DialogMessageData message : messages) {
                    if (message.getAct().equals("tutorial")) {
                        message.setDialogId("sys:" + CloudApi.getInstance().getMemberId());
                    }
                    String tableName = getMessageTableName(message.getDialogId());
                    if (!DatabaseOperator.getInstance().tableExists(tableName, db)) {
                        if (!createMessageTable(db, tableName)) {
                            return;
                        }
                    }
                    Cursor messageCursor = DatabaseOperator.getInstance().query(tableName,
                            MESSAGE_COLUMNS,
                            "dateline=" + message.getDateline(),
                            null,
                            null,
                            db,
                            null,
                            null);

                    ContentValues values = new ContentValues();
                    values.put("id", message.getMessageId());
                    if (message.getRevision() == 0) {
                        values.put("dateline", message.getDateline());
                    } else {
                        values.put("dateline", message.getRevision());
                    }

                    values.put("sender", message.getSenderId());
                    values.put("content", message.getContent());

                    values.put("file", message.getFileJson());
                    values.put("property", message.getProperty());
                    values.put("act", message.getAct());

                    values.put("metadata", message.getMetadataJson());
                    values.put("permission", message.getPermissionJson());

                    values.put("stat", message.getFlags());

                    // file_name holds the name parsed from the file JSON, or is empty when there
                    // is no JSON or it yields no file data.
                    String fileName = "";
                    if (!TextUtils.isEmpty(message.getFileJson())) {
                        DialogMessageFileData fileData = DialogMessageFileData.fromJsonArray(message.getFileJson());
                        if (fileData != null) {
                            fileName = fileData.getFilename();
                        }
                    }
                    values.put("file_name", fileName);

                    if (messageCursor == null || messageCursor.getCount() == 0) {
                        DatabaseOperator.getInstance().insert(tableName,
                                DateUtil.join(MESSAGE_COLUMNS, ","),
                                values,
                                db);
                    } else {
                        DatabaseOperator.getInstance().update(tableName,
                                values,
                                "dateline=" + message.getDateline(),
                                null,
                                db);
                    }

                    // Only flags 0 and 3 reach receivers. The text is rewritten first so receivers
                    // see display text; a ProcessException is ignored and the message is still
                    // dispatched.
                    if (!historyMessage && !onlySave
                            && (message.getFlags() == 0
                            || message.getFlags() == 3)) {
                        try {
                            ChatDataBaseManager.getInstance().processMessageText(message);
                        } catch (ProcessException e) {
                        }
                        // Receivers run later from the main-thread queue, not from inside this
                        // call.
                        Message msg = new Message();
                        msg.what = MSG_NOTIFY_IM_RECV_NEW_MESSAGE;
                        msg.obj = message;
                        handler.sendMessage(msg);
                    }

                    if (messageCursor != null) {
                        messageCursor.close();
                        messageCursor = null;
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        // Runs outside the lock. Batches of more than 50 skip the last-message update and the
        // reminder. Otherwise the caller's list is sorted in place, and its newest message feeds
        // both.
        if (!historyMessage && !onlySave && messages.size() <= 50 && messages.size() > 0) {
            Collections.sort(messages, new MessageTimeComparator());
            DialogMessageData message = messages.get(messages.size() - 1);
            updateLastMessage(message);
            notifyNewMessage(message);
        }

    }

    /**
     * Each new reminder cancels the pending one, so within 300 ms only the latest is delivered.
     */
    private void notifyNewMessage(DialogMessageData message) {
        if (shouldNotify(message)) {
            Message msg = new Message();
            msg.what = MSG_NOTIFY_IM_NEW_MESSAGE_REMIND;
            msg.obj = NotificationData.fromMessage(message);
            handler.removeMessages(MSG_NOTIFY_IM_NEW_MESSAGE_REMIND);
            handler.sendMessageDelayed(msg, 300);
        }
    }

    public void saveMessages(ArrayList<DialogMessageData> messages) {
        insertMessages(messages, false, false);
    }

    /**
     * History pages are stored without dispatch, last-message update or reminder.
     */
    public void saveDialogMessages(ArrayList<DialogMessageData> messages,
                                   String dialogId) {
        insertMessages(messages, true, false);
        if (isDialogEmpty(dialogId)) {
            int lastIndex = messages.size();
            if (lastIndex > 0) {
                sortMessagesByDateline(messages);
                updateLastMessage(messages.get(lastIndex - 1));
            }
        }
    }

    /**
     * Stored only: no receiver dispatch, no last-message update and no reminder.
     */
    public void saveMessagesSilently(ArrayList<DialogMessageData> messages) {
        insertMessages(messages, false, true);
    }

    public void saveDialog(DialogData dialog) {
        ArrayList<DialogData> dialogs = new ArrayList<>();
        dialogs.add(dialog);
        saveDialogs(dialogs);
    }

    /**
     * Rows are upserted one at a time by dialog id, without a transaction. The name is filled in
     * before writing, so remind, sys and admin dialogs are stored under their localized names.
     */
    public void saveDialogs(ArrayList<DialogData> dialogs) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                for (DialogData dialog : dialogs) {
                    Logger.e("ChatDataBaseManager", "insertDialogs:dialogid:" + dialog.getDialogId());
                    fillDialogName(dialog);
                    Cursor dialogCursor = DatabaseOperator.getInstance().query("dialog_list", null,
                            "dialogid=" + sqlString(dialog.getDialogId()),
                            null,
                            null,
                            db,
                            null,
                            null);

                    ContentValues values = new ContentValues();
                    values.put("dateline", dialog.getDateline());
                    values.put("name", dialog.getDialogName());
                    values.put("createdateline", dialog.getCreateDateline());
                    values.put("type", dialog.getType());
                    values.put("creator", dialog.getCreator());
                    values.put("entid", dialog.getEntId());
                    values.put("file", dialog.getFileJson());
                    values.put("unreadcoount", dialog.getUnreadCount());
                    values.put("nodisturb", dialog.isPluginEnabled() ? 1 : 0);
                    values.put("lastmessage", TextUtils.isEmpty(dialog.getLastMessage()) ? "" : dialog.getLastMessage());

                    // New rows start with the read, mount and fetch datelines at 0; updates leave
                    // those columns as they are.
                    if (dialogCursor == null || dialogCursor.getCount() <= 0) {
                        values.put("dialogid", dialog.getDialogId());
                        values.put("readmessagedateline", 0);
                        values.put("mountid", 0);
                        values.put("getmessagedateline", 0);
                        DatabaseOperator.getInstance().insert("dialog_list",
                                DateUtil.join(DIALOG_COLUMNS, ","),
                                values,
                                db);
                    } else {
                        DatabaseOperator.getInstance().update("dialog_list",
                                values,
                                "dialogid=" + sqlString(dialog.getDialogId()),
                                null,
                                db);
                    }
                    if (dialogCursor != null) {
                        dialogCursor.close();
                        dialogCursor = null;
                    }
                }
            }
        }
    }

    public <T extends MemberInfo> void addMember(String dialogId,
                                                 T memberInfo) {
        ArrayList<MemberInfo> infos = new ArrayList<>();
        infos.add(memberInfo);
        addDialogMembers(dialogId, infos);
    }

    /**
     * Falls back to the sender name in the message metadata when the member lookup finds no name.
     */
    public String getDialogName(String dialogId,
                                int senderId,
                                DialogMessageData messageData) {
        String senderName = getDialogMember(dialogId, senderId).getName();
        if ((TextUtils.isEmpty(senderName)
                && messageData != null
                && messageData.getMetadata() != null)) {
            senderName = messageData.getMetadata().getSenderName();
        }
        return senderName;
    }

    /**
     * Members of org:, notice: and ent: dialogs come from the contact cache. All others come from
     * the local member tables, limited to the dialog's enterprise and keyed by member id. The part
     * after the prefix must be a decimal number, or parseInt throws.
     */
    public SparseArray<DialogMember> getDialogMembers(String dialogId) {
        SparseArray<DialogMember> dialogMembers = new SparseArray<>();
        if (dialogId.startsWith("org:")) {
            // org:42 gives org id 42.
            int orgId = Integer.parseInt(dialogId.replace("org:", ""));
            MountInfo2 mountInfo = MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            int entId = mountInfo.getEntId();
            int mountId = mountInfo.getMountId();

            dialogMembers = ContactCache.getInstance().getLibraryMemberMap(entId, mountId);

        } else if (dialogId.startsWith("notice:")
                || dialogId.startsWith("ent:")) {
            // notice:7 and ent:7 both give enterprise id 7.
            int entId = Integer.parseInt(dialogId.replace("notice:", "").replace("ent:", ""));
            dialogMembers = ContactCache.getInstance().getMemberMapByEnt(entId);
        } else {
            int entId = getDialogById(dialogId).getEntId();
            synchronized (lock) {
                SQLiteDatabase db = getDatabase(true);

                // The dialog id is bound as a parameter; entId is an int and is concatenated.
                String sql = "SELECT dialog_member.memberid,dialog_member.entid,dialog_member.membername"
                        + ",dialog_member_relative.memberid,dialog_member_relative.dialogid,dialog_member_relative.joindateline"
                        + " FROM dialog_member,dialog_member_relative"
                        + " WHERE dialog_member.memberid=dialog_member_relative.memberid"
                        + " AND dialog_member_relative.dialogid=? "
                        + " AND dialog_member.entid=" + entId + ";";

                if (db != null && db.isOpen()) {
                    Cursor cursor = DatabaseOperator.getInstance().rawQuery(sql, new String[]{dialogId}, db);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {//循环 获取所有人员信息
                            DialogMember member = new DialogMember();
                            member.setJoinDateline(cursor.getLong(JOIN_DATELINE_INDEX));
                            member.setName(cursor.getString(2));
                            member.setEntId(cursor.getInt(1));
                            member.setMemberId(cursor.getInt(0));
                            dialogMembers.put(member.getMemberId(), member);

                            cursor.moveToNext();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        return dialogMembers;
    }

    /**
     * True only if both the member row and the relation row exist for the dialog's enterprise id.
     */
    public boolean isDialogMember(String dialogId, int memberId) {
        boolean isMember = false;
        int entId = getDialogById(dialogId).getEntId();
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);

            String sql = "SELECT dialog_member.memberid,dialog_member.entid,dialog_member.membername"
                    + ",dialog_member_relative.memberid,dialog_member_relative.dialogid,dialog_member_relative.joindateline"
                    + " FROM dialog_member,dialog_member_relative"
                    + " WHERE dialog_member.memberid=dialog_member_relative.memberid"
                    + " AND dialog_member_relative.dialogid=? "
                    + " AND dialog_member.memberid=" + memberId
                    + " AND dialog_member.entid=" + entId + ";";

            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().rawQuery(sql, new String[]{dialogId}, db);
                if (cursor != null && cursor.getCount() > 0) {
                    isMember = true;
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return isMember;
        }
    }

    /**
     * Never returns null. For org:, notice: and ent: dialogs the member is built from the contact
     * cache; otherwise an empty DialogMember is returned when no row matches.
     */
    public DialogMember getDialogMember(String dialogId, int memberId) {
        Logger.e("ChatDataBaseManager", "getMemberDataInDialog:dialog" + dialogId + ",memberId" + memberId);
        DialogMember member;
        if (dialogId.startsWith("org:")) {
            int orgId = Integer.parseInt(dialogId.replace("org:", ""));
            int entId = MountDataBaseManager.getInstance().getEntIdByOrgId(orgId);
            MemberData memberData = ContactCache.getInstance().getMemberById(entId, -1, memberId, false);
            member = new DialogMember(memberData);
        } else if (dialogId.startsWith("notice:")
                || dialogId.startsWith("ent:")) {
            int entId = Integer.parseInt(dialogId.replace("notice:", "").replace("ent:", ""));
            MemberData memberData = ContactCache.getInstance().getMemberById(entId, -1, memberId, false);
            member = new DialogMember(memberData);
        } else {
            int entId = getDialogById(dialogId).getEntId();
            synchronized (lock) {
                SQLiteDatabase db = getDatabase(true);

                String sql = "SELECT dialog_member.memberid,dialog_member.entid,dialog_member.membername"
                        + ",dialog_member_relative.memberid,dialog_member_relative.dialogid,dialog_member_relative.joindateline"
                        + " FROM dialog_member,dialog_member_relative"
                        + " WHERE dialog_member.memberid=dialog_member_relative.memberid"
                        + " AND dialog_member_relative.dialogid=? "
                        + " AND dialog_member.memberid=" + memberId
                        + " AND dialog_member.entid=" + entId + ";";
                member = new DialogMember();
                if (db != null && db.isOpen()) {
                    Cursor cursor = DatabaseOperator.getInstance().rawQuery(sql, new String[]{dialogId}, db);
                    if (cursor != null && cursor.getCount() > 0) {
                        member.setJoinDateline(cursor.getLong(JOIN_DATELINE_INDEX));
                        member.setName(cursor.getString(2));
                        member.setEntId(cursor.getInt(1));
                        member.setMemberId(cursor.getInt(0));
                    }
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        return member;
    }

    /**
     * Only dialogs already in dialog_list are updated; unknown ids are skipped.
     */
    public void updateReadDatelines(ArrayList<DialogReadState> states) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                for (DialogReadState state : states) {
                    Cursor dialogCursor = DatabaseOperator.getInstance().query("dialog_list", null,
                            "dialogid=" + sqlString(state.getDialogId()),
                            null,
                            null,
                            db,
                            null,
                            null);

                    ContentValues values = new ContentValues();
                    values.put("readmessagedateline", state.getReadDateline());
                    if (dialogCursor != null && dialogCursor.getCount() > 0) {
                        DatabaseOperator.getInstance().update("dialog_list",
                                values,
                                "dialogid=" + sqlString(state.getDialogId()),
                                null,
                                db);
                    }
                    if (dialogCursor != null) {
                        dialogCursor.close();
                        dialogCursor = null;
                    }
                }
            }
        }
    }

    public void saveDialogSetting(DialogSetting dialogSetting) {
        ArrayList<DialogSetting> settings = new ArrayList<>();
        settings.add(dialogSetting);
        saveDialogSettings(settings);
    }

    /**
     * Only existing dialog rows are updated; settings for unknown dialogs are dropped.
     */
    public void saveDialogSettings(ArrayList<DialogSetting> dialogSettings) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                for (DialogSetting setting : dialogSettings) {
                    Cursor dialogCursor = DatabaseOperator.getInstance().query("dialog_list", null,
                            "dialogid=" + sqlString(setting.getDialogId()),
                            null,
                            null,
                            db,
                            null,
                            null);
                    ContentValues values = new ContentValues();

                    values.put("getsettingdateline", setting.getDateline());
                    values.put("setting", setting.getSetting());
                    // sticky holds the setting dateline divided by 1000, so a dateline of 5000
                    // stores 5. queryDialogs sorts by sticky descending, so the most recently
                    // pinned dialog comes first and unpinned ones (0) last.
                    values.put("sticky", setting.getTop() > 0 ? (int) (setting.getDateline() / 1000) : 0);
                    values.put("nodisturb", setting.getNotDisturb() ? 1 : 0);

                    if (dialogCursor != null && dialogCursor.getCount() > 0) {
                        DatabaseOperator.getInstance().update("dialog_list",
                                values,
                                "dialogid=" + sqlString(setting.getDialogId()),
                                null,
                                db);
                    }

                    if (dialogCursor != null) {
                        dialogCursor.close();
                        dialogCursor = null;
                    }
                }
            }
        }
    }

    /**
     * This is the value updateDialogDynamicDateline reads back as the start of a new range. A
     * dialog without a row is left alone.
     */
    public void updateLastMessageDateline(String dialogId, long dateline) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "insertLastMessageDateline=>" + dialogId + " : " + dateline);
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", DIALOG_COLUMNS,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);

                ContentValues values = new ContentValues();
                values.put("getmessagedateline", dateline);

                if (cursor != null && cursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("dialog_list",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Read-modify-write under the lock, so concurrent increments in this process are not lost. A
     * dialog without a row is not created.
     */
    public void incrementUnreadCount(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);

            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", new String[]{"unreadcoount"},
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int unreadCount = cursor.getInt(0);
                    ContentValues values = new ContentValues();
                    values.put("unreadcoount", unreadCount + 1);

                    DatabaseOperator.getInstance().update("dialog_list",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Never returns null. An unknown id or an unavailable database yields an empty DialogData,
     * which callers read fields from directly.
     */
    public DialogData getDialogById(String dialogId) {
        Logger.e("ChatDataBaseManager", "getDialogDataById:" + dialogId);
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            DialogData dialogData = new DialogData();
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", ChatDataBaseManager.DIALOG_COLUMNS,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        dialogData.setDateline(cursor.getLong(1));
                        dialogData.setCreator(cursor.getString(6));
                        dialogData.setDialogId(cursor.getString(0));
                        // sticky becomes the sort index, so a non-zero value means pinned.
                        dialogData.setSortIndex(cursor.getInt(7));
                        dialogData.setType(cursor.getString(5));
                        dialogData.setDialogName(cursor.getString(3));
                        dialogData.setEntId(cursor.getInt(8));
                        dialogData.setFileJson(cursor.getString(9));
                        dialogData.setPluginJson(cursor.getString(10));
                        dialogData.setCreateDateline(cursor.getLong(4));
                    }

                    cursor.close();
                    Logger.e("ChatDataBaseManager", "getDialogDataById,cursor close:" + cursor.isClosed());
                    cursor = null;
                }
            }
            return dialogData;
        }
    }

    /**
     * The read time is this device's clock. Returns false when the dialog has no row.
     */
    public boolean markDialogRead(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            boolean isSuccess = false;
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", null,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);

                ContentValues values = new ContentValues();

                if (cursor != null && cursor.getCount() > 0) {
                    values.put("readmessagedateline", System.currentTimeMillis());

                    values.put("unreadcoount", 0);
                    DatabaseOperator.getInstance().update("dialog_list",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                    isSuccess = true;
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return isSuccess;
        }
    }

    public boolean updateMessageStatById(String dialogId,
                                         String messageId,
                                         int stat) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            String tablename = getMessageTableName(dialogId);
            boolean isSuccess = false;
            if (db != null && db.isOpen()) {

                Cursor cursor = DatabaseOperator.getInstance().query(tablename, null,
                        "id=" + sqlString(messageId),
                        null,
                        null,
                        db,
                        null,
                        null);

                ContentValues values = new ContentValues();

                if (cursor != null && cursor.getCount() > 0) {
                    values.put("stat", stat);
                    DatabaseOperator.getInstance().update(tablename,
                            values,
                            "id=" + sqlString(messageId),
                            null,
                            db);
                    isSuccess = true;
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return isSuccess;
        }
    }

    public void updateMessageFile(String dialogId,
                                  String messageId,
                                  String fileJson) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            String tableName = getMessageTableName(dialogId);
            if (db != null && db.isOpen()) {
                Cursor messageCursor = DatabaseOperator.getInstance().query(tableName,
                        null,
                        "id=" + sqlString(messageId),
                        null,
                        null,
                        db,
                        null,
                        null);
                ContentValues values = new ContentValues();
                if (messageCursor != null && messageCursor.getCount() > 0) {
                    values.put("file", fileJson);
                    DatabaseOperator.getInstance().update(tableName,
                            values,
                            "id=" + sqlString(messageId),
                            null,
                            db);
                }
                if (messageCursor != null) {
                    messageCursor.close();
                    messageCursor = null;
                }

            }
        }
    }

    /**
     * getMessagesForDialog returns oldest first, so the last element is the newest.
     */
    public void refreshAllLastMessages() {
        ArrayList<DialogData> chatDialogs = getChatDialogs();
        for (DialogData eachDialog : chatDialogs) {
            ArrayList<DialogMessageData> allMessages = getMessagesForDialog(eachDialog.getDialogId());
            if (allMessages.size() > 0) {
                updateLastMessage(allMessages.get(allMessages.size() - 1));
            }
        }
    }

    /**
     * The text is built before the database is opened. The dialog's dateline moves to the
     * message's dateline even when that is older.
     */
    public void updateLastMessage(DialogMessageData data) {
        Logger.e("ChatDataBaseManager", "insertLastMessageContent");
        synchronized (lock) {
            String content = buildLastMessageText(data);
            String dialogId = data.getDialogId();
            long dateline = data.getDateline();

            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                Cursor dialogCursor = DatabaseOperator.getInstance().query("dialog_list", DIALOG_COLUMNS,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);

                ContentValues values = new ContentValues();
                values.put("dateline", dateline);
                values.put("lastmessage", content);

                if (dialogCursor != null && dialogCursor.getCount() > 0) {
                    Logger.e("ChatDataBaseManager", "update:dialogId=>" + dialogId);
                    DatabaseOperator.getInstance().update("dialog_list",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                }

                if (dialogCursor != null) {
                    dialogCursor.close();
                    dialogCursor = null;
                }
            }
        }
    }

    //return the content that should be set to last message of a message item in dialog activity
    public String buildLastMessageText(DialogMessageData data) {
        try {
            processMessageText(data);
        } catch (ProcessException e) {
        }
        String lastMessage = data.getContent();
        // When no text remains, a file message shows a label and the file name, as in "[label]
        // report.pdf", and status 1 selects the folder label. An image message shows only the
        // image label.
        if (TextUtils.isEmpty(lastMessage)) {
            String senderName = "";
            String dialogId = data.getDialogId();
            int senderId = data.getSenderId();
            if (!TextUtils.isEmpty(dialogId)) {
                // The sender prefix is added only outside sys:, admin:, link: and remind: dialogs,
                // giving "name: [label] report.pdf".
                if (!dialogId.startsWith("sys:")
                        && !dialogId.startsWith("admin:")
                        && !dialogId.startsWith("link:")
                        && !dialogId.startsWith("remind:")) {

                    senderName = getDialogName(dialogId, senderId, data);
                }
            }

            //content is first file name
            if (data.getFiles() != null && data.getFiles().size() > 0) {
                DialogMessageFileData dialogMessageFileData = data.getFiles().get(0);

                if (dialogMessageFileData.getStatus() == 1) {
                    lastMessage = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_folder) + "] " + dialogMessageFileData.getFilename();
                } else {
                    lastMessage = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_file) + "] " + dialogMessageFileData.getFilename();
                }
            } else if (data.getHasImage()) {
                lastMessage = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_img) + "]";
            }
            if (!TextUtils.isEmpty(senderName)) {
                lastMessage = senderName + ": " + lastMessage;
            }
        }
        return lastMessage;
    }

    /**
     * The member's own messages never notify. remind: and admin: dialogs always do, sys: only for
     * bind_device and bbs_reply, and all other dialogs only for act message. An empty dialog id is
     * logged and does not notify.
     */
    private boolean shouldNotify(DialogMessageData message) {
        if (message != null) {
            String dialogId = message.getDialogId();
            if (TextUtils.isEmpty(dialogId)) {
                Logger.e("ChatDataBaseManager", "isAllowNotifyMessage: dialogId:" + message.getDialogId() + ",messageId:" + message.getMessageId());
            } else if (message.getSenderId() != CloudApi.getInstance().getMemberId()) {
                if (message.getDialogId().startsWith("remind:")) {
                    return true;
                } else if (message.getDialogId().startsWith("sys:")) {
                    if (message.getAct().equals("bind_device")) {
                        return true;
                    } else if (message.getAct().equals("bbs_reply")) {
                        return true;
                    }
                } else if (message.getDialogId().startsWith("admin:")) {
                    return true;
                } else if (message.getAct().equals("message")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no stored message the dialog gets empty text and the current time, so the list still
     * shows it as updated.
     */
    public void refreshLastMessage(String dialogId) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "refreshLastMessage:dialogId=>" + dialogId);

            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", DIALOG_COLUMNS,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);
                DialogMessageData message = getLatestMessage(dialogId);

                try {
                    if (message != null) {
                        processMessageText(message);
                    } else {
                        message = new DialogMessageData();
                        message.setContent("");
                        message.setDateline(System.currentTimeMillis());
                    }
                } catch (ProcessException e) {
                }

                ContentValues values = new ContentValues();
                values.put("dateline", message.getDateline());
                values.put("lastmessage", message.getContent());

                if (cursor != null && cursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("dialog_list",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    public boolean hasDialog(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            boolean hasDialog = false;
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", new String[]{"dialogid"},
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);
                hasDialog = cursor != null && cursor.getCount() > 0;
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return hasDialog;
        }
    }

    /**
     * 0 when the dialog has no row; updateDialogDynamicDateline treats 0 as no value.
     */
    public long getLastMessageDateline(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            long getMessageDateline = 0;
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", new String[]{"getmessagedateline"},
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        getMessageDateline = cursor.getLong(0);
                    }
                    cursor.close();
                    cursor = null;
                }
            }
            return getMessageDateline;
        }
    }

    /**
     * Pending dynamic datelines are folded first so the pieces include the newest messages. Only
     * the last piece is read, and at most its 50 newest messages are returned, oldest first.
     * Without pieces the result is empty.
     */
    public ArrayList<DialogMessageData> getMessagesForDialog(String dialogId) {
        if (!isDynamicTableEmpty(dialogId)) {
            combineDialogDatelines(dialogId);
        }

        ArrayList<DialogMessageData> messages = new ArrayList<>();
        String pieces = getDialogPieces(dialogId);

        if (!pieces.isEmpty()) {
            ArrayList<Long> range = parseDatelineRange(pieces);
            long datelineStart = range.get(0);
            // A piece must have both a start and an end, or get(1) throws.
            long datelineEnd = range.get(1);
            messages = queryMessages(dialogId, datelineStart, datelineEnd, 0, 50);
        }
        return messages;
    }

    /**
     * The inner query takes length rows newest first after skipping start, and the outer query
     * puts them back oldest first: start 0 and length 50 give the 50 newest messages in the range.
     * Rows with dateline 0 are excluded. Messages whose text processing yields nothing are
     * dropped, so fewer than length can come back even when more rows exist.
     */
    public ArrayList<DialogMessageData> queryMessages(String dialogId, long startDateLine, long endDateLine, int start, int length) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            String tableName = getMessageTableName(dialogId);
            ArrayList<DialogMessageData> array = new ArrayList<>();
            if (db != null && db.isOpen() && DatabaseOperator.getInstance().tableExists(tableName, db)) {

                String sqlConfig = "dateline>=" + startDateLine + " AND ";
                String sql = "SELECT " + DateUtil.join(MESSAGE_COLUMNS, ",")
                        + " FROM (SELECT * FROM " + tableName + " WHERE " + sqlConfig
                        + "dateline<=" + endDateLine + " AND dateline!=0 ORDER BY dateline DESC "
                        + " LIMIT " + length + " offset " + start + ")" +
                        " ORDER BY dateline ASC";

                Logger.e("ChatDataBaseManager", "SqlConfig: " + sqlConfig);
                Logger.e("ChatDataBaseManager", "SQL: " + sql);

                Cursor msgCursor = DatabaseOperator.getInstance().rawQuery(sql, null, db);
                if (msgCursor != null && msgCursor.getCount() > 0) {
                    msgCursor.moveToFirst();
                    while (!msgCursor.isAfterLast()) {
                        DialogMessageData message = new DialogMessageData();
                        message.setDialogId(dialogId);
                        message.setContent(msgCursor.getString(3));
                        message.setDateline(msgCursor.getLong(1));
                        message.setSenderId(msgCursor.getInt(2));
                        message.setFlags(msgCursor.getInt(7));
                        message.setAct(msgCursor.getString(6));
                        message.setMessageId(msgCursor.getString(0));
                        message.setFileJson(msgCursor.getString(4));
                        message.setProperty(msgCursor.getString(5));
                        message.setMetadataJson(msgCursor.getString(8));
                        message.setPermissionJson(msgCursor.getString(9));

                        try {
                            processMessageText(message);
                            array.add(message);
                        } catch (ProcessException e) {
                        }
                        msgCursor.moveToNext();
                    }
                }

                if (msgCursor != null) {
                    msgCursor.close();
                    msgCursor = null;
                }
            }
            return array;
        }
    }

    /**
     * Pages back from now in steps of 50 until a page comes back short, then tops up that short
     * page from the last stored piece, starting right after the rows already taken. Key 0 holds
     * how many top-up messages were put at the front, key 1 the offset of the last page. With 120
     * rows in range the pages start at 0, 50 and 100; the last holds 20, and up to 30 more are
     * read from the piece at offset 120.
     */
    public HashMap<Integer, Integer> loadMessagesWithOffset(ArrayList<DialogMessageData> messages, String dialogId, long datelineStart) {
        synchronized (lock) {

            int start = 0;
            int offset = start;
            int length = 50;
            HashMap<Integer, Integer> result = new HashMap<>();
            while (true) {
                ArrayList<DialogMessageData> subMessages = queryMessages(dialogId, datelineStart, System.currentTimeMillis(), start, length);
                int resultSize = subMessages.size();
                if (resultSize < length) {
                    messages.addAll(subMessages);
                    String pieces = ChatDataBaseManager.getInstance().getDialogPieces(dialogId);
                    if (!pieces.isEmpty()) {
                        ArrayList<Long> range = ChatDataBaseManager.getInstance().parseDatelineRange(pieces);
                        subMessages = queryMessages(dialogId, range.get(0), range.get(1), start + resultSize, length - resultSize);
                    }
                    messages.addAll(0, subMessages);
                    offset = subMessages.size();
                    result.put(0, offset);
                    result.put(1, start);
                    return result;
                } else {
                    start += length;
                }
                messages.addAll(subMessages);
            }
        }
    }

    /**
     * Dialogs come sorted by sticky, highest first. Their notifying unread counts are stored
     * through setMemberCount. Dialogs other than sys and admin are listed only while at least one
     * enterprise id is known.
     */
    private ArrayList<DialogData> queryDialogs(String whereStr) {
        synchronized (lock) {
            ArrayList<DialogData> allDialogs = new ArrayList<>();
            SQLiteDatabase db = getDatabase(false);
            HashMap<String, Integer> allCountDatas = getNotifyingUnreadCounts();

            ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();
            if (db != null && db.isOpen()) {

                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", DIALOG_COLUMNS,
                        whereStr,
                        null,
                        null,
                        db,
                        "sticky DESC ",
                        null);
                if (cursor != null) {
                    // On an empty cursor moveToFirst leaves it past the end, so the loop does not
                    // run.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        DialogData dialog = new DialogData();
                        String type = cursor.getString(5);
                        dialog.setDateline(cursor.getLong(1));
                        dialog.setLastMessage(cursor.getString(2));

                        dialog.setDialogId(cursor.getString(0));
                        dialog.setType(cursor.getString(5));
                        dialog.setSortIndex(cursor.getInt(7));
                        dialog.setCreator(cursor.getString(6));
                        dialog.setDialogName(cursor.getString(3));
                        dialog.setCreateDateline(cursor.getLong(4));
                        dialog.setEntId(cursor.getInt(8));

                        dialog.setFileJson(cursor.getString(9));
                        dialog.setPluginJson(cursor.getString(10));

                        if (allCountDatas.get(dialog.getDialogId()) != null) {
                            dialog.setMemberCount(allCountDatas.get(dialog.getDialogId()));

                        }
                        if (!type.equals("sys") && !type.equals("admin")) {
                            if (entIds.size() > 0) {
                                allDialogs.add(dialog);
                            }
                        } else {
                            allDialogs.add(dialog);
                        }

                        cursor.moveToNext();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return allDialogs;
        }
    }

    /**
     * Each notice dialog's member count field is set to the number of its messages whose stat is
     * not 1.
     */
    public ArrayList<DialogData> getNoticeDialogs() {
        synchronized (lock) {
            ArrayList<DialogData> dialogs = new ArrayList<>();
            SQLiteDatabase db = getDatabase(false);
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", DIALOG_COLUMNS,
                        "type = 'notice'",
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        DialogData dialogData = new DialogData();
                        dialogData.setDateline(cursor.getLong(1));
                        dialogData.setDialogId(cursor.getString(0));
                        dialogData.setType(cursor.getString(5));
                        dialogData.setSortIndex(cursor.getInt(7));
                        dialogData.setCreator(cursor.getString(6));
                        dialogData.setDialogName(cursor.getString(3));
                        dialogData.setEntId(cursor.getInt(8));
                        dialogData.setMemberCount(countUnreadMessages(dialogData.getDialogId()));
                        dialogs.add(dialogData);
                        cursor.moveToNext();
                    }
                }


                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return dialogs;
        }
    }

    /**
     * Counts rows whose stat is not 1; 0 when the database is unavailable.
     */
    public int countUnreadMessages(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);

            int unreadNum = 0;
            if (db != null && db.isOpen()) {
                String tablename = getMessageTableName(dialogId);
                Cursor cursor = DatabaseOperator.getInstance().query(tablename,
                        new String[]{"id"},
                        "stat!=1",
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null) {
                    unreadNum = cursor.getCount() > 0 ? cursor.getCount() : 0;
                    cursor.close();
                }
            }

            return unreadNum;
        }
    }

    /**
     * Keeps only named dialogs whose type is none of global, notice, org, ent, multi, discuss and
     * send.
     */
    public ArrayList<DialogData> getChatDialogs() {
        String where = "type!='global' AND type!='notice' AND type!= 'org' AND type!= 'ent' AND type!= 'multi' AND type!= 'discuss' AND type!= 'send' AND name IS NOT NULL AND name!=''";
        return queryDialogs(where);
    }

    //Prevent from too long name, truncated to 30 characters
    private String buildMemberNames(ArrayList<DialogMember> members) {
        int sum = members.size();
        if (sum == 0) {
            return "";
        }

        // At most 30 members are read, and the loop stops once the text passes 30 characters.
        // Every name gets a leading comma, which substring then drops: names ab and cd give
        // ",ab,cd" and then "ab,cd". Above 30 characters, substring(1, 30) keeps 29.
        sum = (sum > 30) ? 30 : sum;
        String chatName = "";
        for (int i = 0; i < sum; ++i) {
            chatName += ("," + members.get(i).getName());
            if (chatName.length() > 30) {
                break;
            }
        }

        if (chatName.length() > 30) {
            chatName = chatName.substring(1, 30);
        } else {
            chatName = chatName.substring(1);
        }

        return chatName;
    }

    /**
     * Returns null when the table is empty or the database is unavailable. The query asks for one
     * row, newest dateline first.
     */
    public DialogMessageData getLatestMessage(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);

            String tableName = getMessageTableName(dialogId);
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query(tableName,
                        MESSAGE_COLUMNS,
                        null,
                        null,
                        "1",
                        db,
                        "dateline DESC",
                        null);

                if (cursor != null && cursor.getCount() > 0) {
                    DialogMessageData messageData = new DialogMessageData();
                    messageData.setDialogId(dialogId);
                    messageData.setDateline(cursor.getLong(1));
                    messageData.setSenderId(cursor.getInt(2));
                    messageData.setContent(cursor.getString(3));
                    messageData.setFileJson(cursor.getString(4));
                    messageData.setProperty(cursor.getString(5));
                    messageData.setAct(cursor.getString(6));
                    messageData.setFlags(cursor.getInt(7));

                    messageData.setMetadataJson(cursor.getString(8));
                    cursor.close();
                    return messageData;
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }

    }

    /**
     * Searches only chat dialogs. The keyword is bound inside a LIKE pattern, so % and _ in it
     * still act as wildcards. Rows whose property contains img are excluded in SQL, and image
     * messages are excluded again by getHasImage. The limit caps each table and the total, and the
     * search stops once the total reaches it.
     */
    public ArrayList<DialogMessageData> searchMessages(int limit, String keyword) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            ArrayList<DialogMessageData> messages = new ArrayList<>();
            if (db != null && db.isOpen()) {
                ArrayList<DialogData> dialogs = getChatDialogs();
                for (DialogData dialog : dialogs) {
                    String dialogId = dialog.getDialogId();
                    String tableName = getMessageTableName(dialogId);
                    if (DatabaseOperator.getInstance().tableExists(tableName, db)) {
                        String sql = "SELECT " + DateUtil.join(MESSAGE_COLUMNS, ",")
                                + " FROM " + tableName
                                + " WHERE content LIKE ? "
                                + " AND property NOT LIKE ? "
                                + " LIMIT " + limit;

                        Cursor messageCursor = DatabaseOperator.getInstance().rawQuery(sql, new String[]{"%" + keyword + "%", "%img%"}, db);

                        if (messageCursor != null && messageCursor.getCount() > 0) {
                            messageCursor.moveToFirst();
                            while (!messageCursor.isAfterLast()) {//循环 获取所有消息
                                DialogMessageData message = new DialogMessageData();
                                message.setDialogId(dialogId);
                                message.setContent(messageCursor.getString(3));
                                message.setDateline(messageCursor.getLong(1));
                                message.setSenderId(messageCursor.getInt(2));
                                if (!message.getHasImage()) {//不搜索图片
                                    messages.add(message);
                                }
                                if (messages.size() >= limit) {
                                    break;
                                }
                                messageCursor.moveToNext();
                            }
                        }
                        if (messageCursor != null) {
                            messageCursor.close();
                        }
                        if (messages.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            return messages;
        }
    }

    /**
     * A private dialog keeps a name it already has, otherwise takes one member's name, and never
     * falls back to a list of names. remind, sys and admin dialogs always get their fixed
     * localized names. Any other dialog without a name gets its joined member names.
     */
    private void fillDialogName(DialogData d) {

        String type = d.getType();
        if (type != null) {
            if (type.equals("private")) {//personal dialog
                if (TextUtils.isEmpty(d.getDialogName())) {
                    // The creator must hold two ids joined by &, or creators[1] throws. Equal ids
                    // mean a dialog with oneself, which is named after its first member.
                    String[] creators = d.getCreator().split("&");
                    boolean self = creators[0].equals(creators[1]);

                    ArrayList<DialogMember> members = d.getMemberList();
                    if (self) {
                        d.setDialogName(members.get(0).getName());
                        return;
                    }
                    // Otherwise the first member who is not the current user names the dialog. If
                    // there is none the name stays empty.
                    for (DialogMember member : members) {
                        if (member.getMemberId() != CloudApi.getInstance().getMemberId()) {
                            d.setDialogName(member.getName());
                            break;
                        }
                    }
                }
                return;
            } else if (type.equals("remind")) {
                d.setDialogName(GKApplication.getInstance().getString(R.string.yk_dialog_item_name_remind));
            } else if (type.equals("sys")) {
                d.setDialogName(GKApplication.getInstance().getString(R.string.yk_dialog_item_name_sys_message));
            } else if (type.equals("admin")) {
                d.setDialogName(GKApplication.getInstance().getString(R.string.yk_dialog_item_name_admin_message));
            }
        }

        String dialogName = d.getDialogName();
        d.setDialogName(TextUtils.isEmpty(dialogName) ? buildMemberNames(d.getMemberList()) : dialogName);
    }

    /**
     * All members are written in one transaction. A relation row, keyed by member and dialog, gets
     * a join time only when first inserted. A member row, keyed by member and enterprise, has its
     * name refreshed each time. Exceptions are logged, not rethrown.
     */
    public <T extends MemberInfo> void addDialogMembers(String dialogId, ArrayList<T> members) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                db.beginTransaction();

                try {
                    // 插入联系人
                    for (MemberInfo member : members) {
                        Cursor userCursor = DatabaseOperator.getInstance().query("dialog_member_relative",
                                null,
                                "memberid=" + member.getMemberId() + " AND dialogid=" + sqlString(dialogId), null, null, db, null, null);
                        // 创建键值
                        ContentValues values = new ContentValues();
                        values.put("memberid", member.getMemberId());
                        values.put("dialogid", dialogId);

                        if (userCursor == null || userCursor.getCount() <= 0) {
                            // Only a DialogMember carries a join time; other MemberInfo types
                            // store 0.
                            if (member instanceof DialogMember) {
                                values.put("joindateline", ((DialogMember) member).getJoinDateline());
                            } else {
                                values.put("joindateline", 0);
                            }

                            DatabaseOperator.getInstance().insert("dialog_member_relative",
                                    DateUtil.join(RELATIVE_COLUMNS, ","),
                                    values,
                                    db);
                        } else {
                            DatabaseOperator.getInstance().update("dialog_member_relative",
                                    values,
                                    "memberid=" + member.getMemberId() + " AND dialogid=" + sqlString(dialogId),
                                    null,
                                    db);
                        }
                        if (userCursor != null) {
                            userCursor.close();
                            userCursor = null;
                        }

                        Cursor contactCursor = DatabaseOperator.getInstance().query("dialog_member",
                                null,
                                "memberid=" + member.getMemberId() + " AND entid=" + member.getEntId(),
                                null,
                                null,
                                db,
                                null,
                                null);

                        ContentValues cvs = new ContentValues();
                        cvs.put("memberid", member.getMemberId());
                        cvs.put("entid", member.getEntId());
                        cvs.put("membername", member.getName());

                        if (contactCursor != null && contactCursor.getCount() > 0) {
                            DatabaseOperator.getInstance().update("dialog_member",
                                    cvs,
                                    "memberid=" + member.getMemberId() + " AND entid=" + member.getEntId(),
                                    null,
                                    db);
                        } else {
                            DatabaseOperator.getInstance().insert("dialog_member",
                                    DateUtil.join(MEMBER_COLUMNS, ","),
                                    cvs,
                                    db);
                        }

                        if (contactCursor != null) {
                            contactCursor.close();
                            contactCursor = null;
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.createFile("ChatDataBaseManager", "insertDialogMembers:" + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }


    //Upload image/file from its local uri
    public boolean uploadFile(Context context,
                              Uri uri,
                              boolean compress,
                              DialogMessageData message) {
        Logger.e("upload", "uri:" + uri.toString());
        boolean isSuccess = true;
        String filename = FileTypeUtils.getFileName(context, uri);
        // A compressed image is re-encoded into the temp directory under the same file name, and
        // the upload continues from that copy. A failure here returns false before anything is
        // saved.
        if (FileTypeUtils.isImage(filename) && compress) {
            Bitmap bitmap;
            try {
                // A file: URI is read from its path; any other URI is resolved to a path by
                // DateUtil.getPath.
                bitmap = DateUtil.decodeBitmap(new File(URLUtil.isFileUrl(uri.toString()) ? uri.getPath() : DateUtil.getPath(uri)));
                String savePath = OfflineCache.getTempDir() + filename;
                DateUtil.saveBitmap(bitmap, savePath);
                uri = Uri.parse("file://" + savePath);
            } catch (Exception e) {
                Logger.createFile("ChatDataBaseManager", "uploadFile:" + e.getMessage());
                return false;
            }
        }

        FileInfoUtil.FileInfo fileInfo = FileTypeUtils.getFileInfo(context, uri);
        long fileSize = fileInfo.size;
        String sha1 = fileInfo.hash;

        // When the file cannot be cached under its hash, false is returned and no message is saved
        // or queued.
        if (!CloudHelper.saveUriToFile(context, uri, fileInfo.hash)) {
            isSuccess = false;
        } else {
            BitmapFactory.Options options = DateUtil.getBitmapOptions(new File(uri.getPath()));
            String imageName = String.format(AppSettings.companyName, sha1, FileTypeUtils.getExtension(filename));
            message.setContent("[img]" + imageName + "[/img]");

            HashMap<String, Object> metadata = new HashMap<>();
            metadata.put("img_width", options.outWidth);
            metadata.put("img_height", options.outHeight);
            metadata.put("filehash", sha1);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            message.setMetadataJson(gson.toJson(metadata));
            // The message is saved, and so shown, before the upload is queued. The upload reads
            // the cached copy keyed by the hash.
            saveMessageAndNotify(message, true);
            CloudApi.getInstance().enqueueUploadFromUri(message.getDialogId(),
                    Uri.parse("file://" + AppSettings.getTempCacheDir(sha1)),
                    fileSize,
                    sha1,
                    filename,
                    message.getDateline(),
                    message.getLevel());
        }


        return isSuccess;
    }

    /**
     * Empties the message table but keeps it, and blanks the dialog's last message. Pieces and
     * dynamic datelines stay as they are.
     */
    public void clearDialogMessages(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            String tableName = getMessageTableName(dialogId);
            if (db != null && db.isOpen()) {
                DatabaseOperator.getInstance().delete(tableName, (String) null, (String[]) null, db);

                Cursor dialogCursor = DatabaseOperator.getInstance().query("dialog_list", DIALOG_COLUMNS,
                        "dialogid=" + sqlString(dialogId),
                        null,
                        null,
                        db,
                        null,
                        null);

                ContentValues values = new ContentValues();
                values.put("lastmessage", "");
                if (dialogCursor != null && dialogCursor.getCount() > 0) {
                    DatabaseOperator.getInstance().update("dialog_list",
                            values,
                            "dialogid=" + sqlString(dialogId),
                            null,
                            db);
                }

                if (dialogCursor != null) {
                    dialogCursor.close();
                    dialogCursor = null;
                }
            }
        }

    }

    /**
     * True also when the database is unavailable or the table was never created.
     */
    public boolean isDialogEmpty(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            if (db != null && db.isOpen()) {
                String tableName = getMessageTableName(dialogId);
                if (DatabaseOperator.getInstance().tableExists(tableName, db)) {
                    Cursor cursor = DatabaseOperator.getInstance().query(tableName, MESSAGE_COLUMNS,
                            null,
                            null,
                            null,
                            db,
                            null,
                            null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * One receiver per dialog id; registering again for the same id replaces the earlier one. This
     * locks on the instance, not on lock.
     */
    public synchronized void registerMessageReceiver(MessageReceiver messageReceiver,
                                                     String dialogId) {
        if (messageReceivers == null) {
            messageReceivers = new HashMap<>();
        }

        messageReceivers.put(dialogId, messageReceiver);
    }

    public void unregisterMessageReceiver(String dialogId) {
        if (messageReceivers != null) {
            messageReceivers.remove(dialogId);

        }
        if (messageReceivers != null && messageReceivers.size() > 0) {
            handler.removeMessages(MSG_NOTIFY_IM_RECV_NEW_MESSAGE);
        }
    }

    /**
     * Every registered receiver gets every message, whatever dialog id it was registered under.
     */
    public void dispatchMessage(DialogMessageData message) {
        if (messageReceivers != null) {
            for (String key : messageReceivers.keySet()) {
                messageReceivers.get(key).onMessageReceived(message);
            }
        }
    }

    public void setDialogsChangedListener(DialogsChangedListener listener) {
        dialogsChangedListener = listener;
    }

    /**
     * dateline is the primary key, so there is one row per dateline; the upserts in insertMessages
     * and updateMessageStat depend on that. SQLite does not enforce the declared VARCHAR lengths.
     * Any failure, including a table that already exists, returns false.
     */
    private boolean createMessageTable(SQLiteDatabase db, String tableName) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "createDialogMessageTable:" + tableName);
            try {
                StringBuilder sb = new StringBuilder();

                sb.append(" CREATE TABLE ");
                sb.append(tableName);
                sb.append(" (");
                sb.append("dateline BIGINT PRIMARY KEY, ");
                sb.append("sender INTEGER DEFAULT 0,");//用户ID
                sb.append("content VARCHAR[1000],");
                sb.append("file VARCHAR[1000],");
                sb.append("metadata TEXT,");
                sb.append("act VARCHAR[20],");// 动作

                sb.append("id VARCHAR[100],");// 消息ID

                sb.append("stat INTEGER DEFAULT 0,");

                sb.append("permission VARCHAR[100],");

                sb.append("file_name VARCHAR[40],");
                sb.append("property VARCHAR[200]");

                sb.append(")");
                db.execSQL(sb.toString());
                sb.setLength(0);
                sb = null;
            } catch (Exception e) {
                return false;
            }

            return true;
        }
    }

    private String getMessageTableName(String dialogId) {
        return toTableName(String.format("dialog_%s", dialogId));
    }

    /**
     * Every character that is not an ASCII letter, digit, _ or $ becomes _, while characters from
     * 0x80 up are kept: dialog_sys:12 becomes dialog_sys_12.
     */
    private static String toTableName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean identifierChar = c >= 0x80 || c == '_' || c == '$'
                    || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            sb.append(identifierChar ? c : '_');
        }
        return sb.toString();
    }

    /**
     * One primary-key column, so each dateline appears once.
     */
    private boolean createDatelineTable(SQLiteDatabase db, String tableName) {
        synchronized (lock) {
            Logger.e("ChatDataBaseManager", "createDialogDynamicDatelineTable:" + tableName);

            try {
                StringBuilder sb = new StringBuilder();

                sb.append(" CREATE TABLE ");
                sb.append(tableName);
                sb.append(" (");
                sb.append("dateline BIGINT PRIMARY KEY");
                sb.append(")");
                db.execSQL(sb.toString());

                sb.setLength(0);
                sb = null;
            } catch (Exception e) {
                return false;
            }

            return true;
        }
    }

    private String getDynamicTableName(String dialogId) {
        return toTableName(String.format("dialog_dynamic_%s", dialogId));
    }

    /**
     * Removes only the dialog_list row; the dialog's message, dynamic and member tables stay.
     */
    public void deleteDialog(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                DatabaseOperator.getInstance().delete("dialog_list",
                        "dialogid=" + sqlString(dialogId),
                        (String[]) null,
                        db);
            }
        }

    }

    /**
     * Does nothing when the table does not exist.
     */
    public void dropDialogMessageTable(String dialogId) {
        synchronized (lock) {
            String tableName = getMessageTableName(dialogId);
            SQLiteDatabase db = getDatabase(true);
            if (DatabaseOperator.getInstance().tableExists(tableName, db)) {
                if (db != null && db.isOpen()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("DROP TABLE ").append(tableName);
                    db.execSQL(sb.toString());
                }
            }
        }
    }

    public boolean isDynamicTableEmpty(String dialogId) {
        synchronized (lock) {
            String tableName = getDynamicTableName(dialogId);
            SQLiteDatabase db = getDatabase(false);
            boolean isDynamicTableEmpty = true;
            if (db != null && db.isOpen() && DatabaseOperator.getInstance().tableExists(tableName, db)) {
                Cursor cursor = DatabaseOperator.getInstance().query(tableName,
                        new String[]{"dateline"},
                        null,
                        null,
                        null,
                        db,
                        "dateline ASC ",
                        null);
                isDynamicTableEmpty = (cursor == null || cursor.getCount() <= 0);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

            }
            return isDynamicTableEmpty;
        }
    }

    /**
     * Deletes the rows but keeps the table.
     */
    public void clearDynamicDatelines(String dialogId) {
        synchronized (lock) {
            String tableName = getDynamicTableName(dialogId);
            SQLiteDatabase db = getDatabase(true);
            if (DatabaseOperator.getInstance().tableExists(tableName, db)) {
                if (db != null && db.isOpen()) {
                    DatabaseOperator.getInstance().delete(tableName, (String) null, (String[]) null, db);
                }
            }
        }
    }

    /**
     * Drops the message tables and member relations of each of the enterprise's dialogs, but keeps
     * their dialog_list rows; clearEntDialogs removes those.
     */
    public void deleteEntDialogs(int entId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            if (db != null && db.isOpen()) {
                String where = "entid=" + entId;
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", new String[]{"dialogid"},
                        where,
                        null,
                        null,
                        db,
                        null,
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String dialogId = cursor.getString(0);
                        dropDialogMessageTable(dialogId);
                        deleteDialogMembers(dialogId);
                        cursor.moveToNext();
                    }
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    public void deleteDialogMembers(String dialogId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (DatabaseOperator.getInstance().tableExists("dialog_member_relative", db)) {
                if (db != null && db.isOpen()) {
                    db.execSQL("DELETE FROM dialog_member_relative WHERE dialogid=" + sqlString(dialogId));
                }
            }
        }
    }

    /**
     * Toggles pinning. A pinned dialog (sort index above 0) is unpinned with 0; any other is
     * pinned with the current DateUtil timestamp.
     */
    public void updateDialogSticky(DialogData dialog) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list", null,
                        "dialogid=" + sqlString(dialog.getDialogId()),
                        null,
                        null,
                        db,
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        ContentValues values = new ContentValues();
                        values.put("sticky", dialog.getSortIndex() > 0 ? 0 : (int) DateUtil.getTimestamp());
                        DatabaseOperator.getInstance().update("dialog_list",
                                values,
                                "dialogid=" + sqlString(dialog.getDialogId()),
                                null,
                                db);
                    }

                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Sums getAllUnreadCounts, so not-disturb dialogs are not included.
     */
    public int getTotalUnreadCount() {
        int totalCount = 0;
        HashMap<String, Integer> unreads = getAllUnreadCounts();
        for (String key : unreads.keySet()) {
            totalCount += unreads.get(key);
        }
        return totalCount;
    }

    public HashMap<String, Integer> getNotifyingUnreadCounts() {
        return queryUnreadCounts(true);
    }

    public HashMap<String, Integer> getAllUnreadCounts() {
        return queryUnreadCounts(false);
    }

    /**
     * Only dialogs whose dateline is past their read dateline are counted, and only when their
     * enterprise id is known or their id has a special prefix. With byPushSetting false,
     * not-disturb dialogs are excluded as well; with true they are kept. So getAllUnreadCounts
     * leaves them out and getNotifyingUnreadCounts includes them.
     */
    public HashMap<String, Integer> queryUnreadCounts(boolean byPushSetting) {
        String where = "type!='global' AND type!='notice' AND type!= 'org' AND type!= 'ent' AND type!= 'multi' AND type!= 'discuss' AND type!= 'send' AND name IS NOT NULL AND name!='' AND dateline>readmessagedateline" + (byPushSetting ? "" : " AND nodisturb= 0");

        synchronized (lock) {
            SQLiteDatabase db = getDatabase(false);
            HashMap<String, Integer> allCountDatas = new HashMap<>();
            if (db != null && db.isOpen()) {
                Cursor cursor = DatabaseOperator.getInstance().query("dialog_list",
                        new String[]{"dialogid", "readmessagedateline", "unreadcoount", "entid"},
                        where,
                        null,
                        null,
                        db,
                        null,
                        null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String dialogId = cursor.getString(0);
                        long readDateline = cursor.getLong(1);
                        int unreads = cursor.getInt(2);
                        int entId = cursor.getInt(3);

                        if (MountDataBaseManager.getInstance().getEntIds().contains(entId)
                                || hasSpecialPrefix(dialogId)) {
                            allCountDatas.put(dialogId, unreads);
                        }
                        cursor.moveToNext();
                    }
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

            }
            return allCountDatas;
        }
    }

    public void clearMountDialogs(int mountId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                DatabaseOperator.getInstance().delete("dialog_list",
                        "mountid=" + mountId,
                        (String[]) null,
                        db);
            }
        }

    }

    public void clearEntDialogs(int entId) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(true);
            if (db != null && db.isOpen()) {
                DatabaseOperator.getInstance().delete("dialog_list",
                        "entid=" + entId,
                        (String[]) null,
                        db);
            }
        }

    }

    /**
     * Orders by dateline ascending, and Long values by value. Both sides must be the same type;
     * any other type compares as equal.
     */
    private class MessageTimeComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            long first = 0, second = 0;
            if (lhs instanceof DialogMessageData) {
                DialogMessageData lmsg = (DialogMessageData) lhs;
                DialogMessageData rmsg = (DialogMessageData) rhs;

                first = lmsg.getDateline();
                second = rmsg.getDateline();
            } else if (lhs instanceof Long) {
                first = (Long) lhs;
                second = (Long) rhs;
            }

            return (first < second ? -1 : (first > second ? 1 : 0));
        }
    }

    /**
     * Derived once and cached until clearDatabaseKey. An account id of 0 throws
     * IllegalArgumentException, which getDatabase catches, so every database method does nothing
     * until an account is set.
     */
    public String getDatabaseKey() {
        synchronized (lock) {
            if (TextUtils.isEmpty(databaseKey)) {
                int account = AppSettings.getAccountId(GKApplication.getInstance());

                if (account == 0) {
                    throw new IllegalArgumentException("account id incorrect");
                }

                databaseKey = DigestUtil.digest(new String(FileMover.getInstance().getSeed()));
            }
            return databaseKey;
        }
    }

    /**
     * The next getDatabaseKey call derives the key again.
     */
    public void clearDatabaseKey() {
        synchronized (lock) {
            databaseKey = null;
        }
    }
}
