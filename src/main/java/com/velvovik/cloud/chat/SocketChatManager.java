/*
 * Keeps one Socket.IO connection to a chat server and mirrors dialogs, messages, read marks and
 * settings into the local chat database. A connect thread looks up a server, then initSocket
 * builds the socket with signed query parameters and registers the listeners. When the "connected"
 * event arrives, the manager pulls every change since three stored versions. Live "message",
 * "response" and "err" events then update the database or complete pending requests. Outgoing
 * requests pass through emitWithSessionAndCallback, which tags each one with a session id so a
 * later reply carrying that id reaches the caller's callback on the main thread. The HTTP helpers
 * build URLs on the host taken from the chosen server.
 */
package com.velvovik.cloud.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogListData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageList;
import com.velvovik.cloud.data.DialogReadState;
import com.velvovik.cloud.data.DialogSetting;
import com.velvovik.cloud.data.DialogSettingListResponse;
import com.velvovik.cloud.data.EntListResponse;
import com.velvovik.cloud.data.EventTypes;
import com.velvovik.cloud.data.NotificationData;
import com.velvovik.cloud.data.ServerInfo;
import com.velvovik.cloud.data.ServerListData;
import com.velvovik.cloud.error.ChatOauthError;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.DataDifferentialHelper;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.library.HttpEngine.ResponseCallback;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; it also receives reminder notifications from the database manager, but
 * only after a connection has reported connected.
 */
public class SocketChatManager implements ChatDataBaseManager.ReminderListener {
    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile SocketChatManager instance = null;
    /**
     * When a message's dialog id starts with "sys:" and its act is in this list, the message
     * listener drops the message without saving it.
     */
    public static final ArrayList<String> groupActions = new ArrayList<>();

    /**
     * A dialog id with one of these prefixes marks an org dialog. Such dialogs are handled through
     * event types and differential processing instead of plain message saving.
     */
    private static final ArrayList<String> orgPrefixes;

    static {
        groupActions.add("join_org_group");
        groupActions.add("quit_org_group");
        groupActions.add("join_group"); // 群聊入群
        groupActions.add("quit_group"); // 群聊退出

        groupActions.add("modify_org_state");
        groupActions.add("del_org");
        groupActions.add("org_invite");
        groupActions.add("member_upgrade");
        groupActions.add("notify_admin");
        groupActions.add("api_member");
        groupActions.add("offline");
        groupActions.add("favorite");

        orgPrefixes = new ArrayList<>();
        orgPrefixes.add("org:");
        orgPrefixes.add("sys_in:");
        orgPrefixes.add("ent:");
    }

    /**
     * Plain prefix test against orgPrefixes: "ent:42" gives true and "private:7" gives false.
     */
    private boolean isOrgDialog(String dialogId) {
        for (String item : orgPrefixes) {
            if (dialogId.startsWith(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set to 0 when a connect thread starts, 1 when the server reports connected, 3 once the
     * initial sync ends (whether or not it threw) and 2 on disconnect. setConnectState broadcasts
     * every change.
     */
    private int connectState = 0;

    private io.socket.client.Socket socket;
    private String host;

    /**
     * The server chosen by the connect thread. Null means a new lookup is needed, and
     * startConnectThread clears it to force one.
     */
    private ServerInfo chatServer;

    /**
     * Dateline of the last synced change for each kind, sent to the server as a "since" value.
     * Each one is persisted through AppSettings when it advances, so a later connect resumes from
     * it.
     */
    private long dialogsVersion;
    private long readsVersion;
    private long settingsVersion;
    /**
     * The thread that is looking up a server and opening the socket. ensureConnectThread starts a
     * new one only while this is null.
     */
    private Thread connectThread;

    /**
     * Requests waiting for a "response" or "err", keyed by session id. The listeners read entries
     * but do not remove them, so an entry leaves only when newer entries push it out of the eight
     * slots.
     */
    private final LruCache<String, PendingRequest> pendingRequests = new LruCache<>(8);//可同时待发送消息数目上限

    /**
     * Used to post result callbacks and delayed reconnects to the main thread.
     */
    private final MainHandler handler = new MainHandler(this);

    private SocketChatManager() {

    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static SocketChatManager getInstance() {
        if (instance == null) {
            synchronized (SocketChatManager.class) {
                if (instance == null) {
                    instance = new SocketChatManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the socket for chatServer without connecting it. The connect thread connects only
     * after this returns, so every listener is registered before the first event arrives.
     * chatServer must be set before this is called.
     */
    private void initSocket() {
        // Every HTTP helper below prefixes this host. Until it is set, the helpers that check it
        // show a toast and return null.
        host = chatServer.getUrl();
        Logger.d("YKSocketIOManager", "initSocketConnect");
        // When the local chat database file is missing, all three versions start at 0 and a
        // full sync is requested. Only when the file exists are the stored datelines used to
        // fetch changes since the last sync.
        if (!hasLocalDatabase()){
            dialogsVersion = 0;
            readsVersion = 0;
            settingsVersion = 0;
        } else {
            dialogsVersion = AppSettings.getDialogDateline(GKApplication.getInstance());
            readsVersion = AppSettings.getReadDialogDateline(GKApplication.getInstance());
            settingsVersion = AppSettings.getDialogSettingDateline(GKApplication.getInstance());
        }

        long dateline = AppSettings.getLoginDateline(GKApplication.getInstance());
        // A stored login dateline of 0 is replaced by the current time, so the server always
        // receives a nonzero value.
        if (dateline == 0) {
            dateline = System.currentTimeMillis();
        }

        Logger.d("YKSocketIOManager", "YKSocketIOManager: login dateline" + dateline);
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        // forceNew gives this socket its own manager instead of sharing one cached for the same
        // URL. Automatic reconnection waits 10000 ms before each attempt.
        options.forceNew = true;
        options.reconnection = true;
        options.path = chatServer.getSocketIoPath();
        options.reconnectionDelay = 10000;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("token", CloudApi.getInstance().getToken());
        parameters.put("dateline", "" + dateline);
        // signRequest runs before "sign" is added to the map, so the signature covers only token
        // and dateline.
        parameters.put("sign", CloudApi.getInstance().signRequest(parameters));
        String url = DateUtil.appendParams(chatServer.getBaseUrl() + "/dialog", new HashMap<String, Object>(parameters));
        Logger.d("YKSocketIOManager", "connect url:" + chatServer.getBaseUrl() + "/dialog" + ",path:" + chatServer.getSocketIoPath());
        try {
            // On a malformed URL the exception is printed and the method returns without
            // registering any listener.
            socket = io.socket.client.IO.socket(url, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Each event name is bound to its listener here. disconnectSocket removes the same nine
        // pairs.
        socket.on("message", messageListener);
        socket.on("err", errorListener);
        socket.on("connected", connectedListener);
        socket.on("response", responseListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", connectErrorListener);
        socket.on("dialogRead", readListener);
        socket.on("dialogSetting", settingListener);
        socket.on("deleteMessage", deleteListener);
    }

    /**
     * Every call in this class is posted to the main thread. requestCode echoes the requestType
     * given when sending: 0 for read marks, 2 or 3 for the sendMessage overloads. On a server
     * error, errorCode is the reply's error_code; when nothing was sent, or on success, it is -1.
     */
    public interface ResultCallback {
        void onResult(int requestCode, Object responseData, boolean isFailure, int errorCode);
    }

    /**
     * Remembers what was sent under a session id, so a reply can be matched back to the caller's
     * data and callback.
     */
    private class PendingRequest {
        int requestType;
        Object requestData;
        ResultCallback requestCallback;

        public PendingRequest(int requestType, Object data, ResultCallback callback) {
            this.requestType = requestType;
            this.requestData = data;
            this.requestCallback = callback;
        }
    }

    private io.socket.emitter.Emitter.Listener messageListener = new io.socket.emitter.Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "message:" + args[0].toString());
                try {
                    final JSONObject msg = new JSONObject(args[0].toString());
                    if (msg.has("act")) {
                        final DialogMessageData chatMessage = DialogMessageData.fromJson(msg);
                        // For system dialogs, a message whose act is a group action is ignored
                        // completely: it is not saved and versions do not change.
                        if (chatMessage.getDialogId().startsWith("sys:") && groupActions.contains(chatMessage.getAct())) {
                            return;
                        }
                        // Org dialogs act only on messages whose act is in EventTypes.eventTypes;
                        // every other org message is ignored.
                        if (isOrgDialog(chatMessage.getDialogId())) {
                            if (EventTypes.eventTypes.contains(chatMessage.getAct())) {
                                // An unknown org dialog is fetched and stored by fetchDialog. For
                                // a known one, only its last message dateline moves to this
                                // message's dateline.
                                if (!ChatDataBaseManager.getInstance().hasDialog(chatMessage.getDialogId())) {
                                    //has not this dialog, concat date
                                    fetchDialog(chatMessage);
                                } else {
                                    ChatDataBaseManager.getInstance().updateLastMessageDateline(chatMessage.getDialogId(), chatMessage.getDateline());
                                }
                                // Every org message with a known event type goes to the
                                // differential helper, whether or not its dialog was already
                                // stored.
                                DataDifferentialHelper.getInstance().dealDifferentialData(chatMessage, true);
                            }
                        } else {
                            // For other dialogs the message itself is stored. When the dialog is
                            // unknown, fetchDialog stores the message after the dialog has
                            // arrived.
                            if (!ChatDataBaseManager.getInstance().hasDialog(chatMessage.getDialogId())) {
                                //has not this dialog, concat date
                                fetchDialog(chatMessage);
                            } else {
                                //has dialog and save message
                                saveMessage(chatMessage);
                                // Live messages advance dialogsVersion only here and in
                                // fetchDialog, so the next connect sync starts after this message.
                                dialogsVersion = chatMessage.getDateline();
                                AppSettings.setDialogDateline(GKApplication.getInstance(), dialogsVersion);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A payload that is not valid JSON is logged and dropped.
                    Logger.e("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };


    private io.socket.emitter.Emitter.Listener errorListener = new io.socket.emitter.Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "err:" + args[0].toString());
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    final int errorCode = jsonObject.optInt("error_code");
                    final String sessionId = jsonObject.optString("session_id");
                    // For these three error codes the token is refreshed and a reconnect is
                    // scheduled 10000 ms later. Removing any queued message 0 first merges several
                    // errors into one reconnect.
                    if (errorCode == 40101 || errorCode == 40102 || errorCode == 40310) {
                        CloudApi.getInstance().refreshAccessToken();
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 10000);
                    }
                    // An error with a session id fails the matching pending request. If there is
                    // no entry, because it was evicted or sent without a callback, nothing is
                    // reported.
                    if (!TextUtils.isEmpty(sessionId)) {
                        final PendingRequest request = pendingRequests.get(sessionId);
                        if (request != null) {
                            Runnable callbackRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ResultCallback requestCallback = request.requestCallback;
                                    if (requestCallback != null) {
                                        // optInt gives 0 when error_code is missing, so the
                                        // callback then receives errorCode 0.
                                        requestCallback.onResult(request.requestType, request.requestData, true, errorCode);
                                    }
                                }
                            };
                            handler.post(callbackRunnable);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.e("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    /**
     * Only logs the payload. In this class, dialog settings reach the database through
     * syncDialogsSettings.
     */
    private io.socket.emitter.Emitter.Listener settingListener = new io.socket.emitter.Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "setting:" + args[0].toString());
            }
        }
    };

    private io.socket.emitter.Emitter.Listener readListener = new io.socket.emitter.Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "read:" + args[0].toString());
                String content = args[0].toString();
                try {
                    JSONObject object = new JSONObject(content);
                    String dialogId = object.optString("dialog_id");
                    // A payload without dialog_id is ignored; otherwise the whole dialog is marked
                    // read in the local database.
                    if (!TextUtils.isEmpty(dialogId)) {
                        ChatDataBaseManager.getInstance().markDialogRead(dialogId);
                    }

                } catch (JSONException e) {
                    Logger.e("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    private io.socket.emitter.Emitter.Listener deleteListener = new io.socket.emitter.Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only logs the payload; no message is removed here.
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "deletemessage:" + args[0].toString());
            }
        }
    };

    /**
     * Org event messages collected by syncDialogMessages during the connect sync.
     * flushPendingDialogs hands them over in one batch.
     */
    private final ArrayList<DialogMessageData> pendingDialogs = new ArrayList<>();

    private io.socket.emitter.Emitter.Listener connectedListener = new io.socket.emitter.Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "mOnConnected:" + args[0].toString());
                // Registering here means reminders reach onReminderReceived only after a
                // connection has reported connected.
                ChatDataBaseManager.getInstance().setReminderListener(SocketChatManager.this);
                setConnectState(1);
                try {
                    // The three syncs run one after another on the thread that delivers this
                    // event, and they make their requests inline. A ChatOauthError from any of
                    // them skips the remaining syncs, the refresh broadcast and the flush.
                    syncDialogs();
                    syncDialogsRead();
                    syncDialogsSettings();
                    DialogFragment.sendRefreshBroadcast(GKApplication.getInstance());
                    // Flushing after every sync hands over the org events collected from every
                    // page of every dialog together.
                    flushPendingDialogs();
                } catch (ChatOauthError e) {
                    if (e.getErrorCode() == 101) {
                        // A reconnect is scheduled only when the token refresh reports success.
                        // The err listener, by contrast, schedules one regardless.
                        if (CloudApi.getInstance().refreshAccessToken()) {
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, 10000);
                        }
                    }
                    Logger.e("YKSocketIOManager", "getAllDialogs:" + e.getErrorMessage());
                }
                // Reached both after a full sync and after an auth failure.
                setConnectState(3);
            }
        }
    };

    private io.socket.emitter.Emitter.Listener disconnectListener = new io.socket.emitter.Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "disconnect:" + args[0].toString());
                setConnectState(2);
                // Without network nothing is tried here. With network, up to three connect
                // attempts run back to back with no delay, stopping early once isConnected is
                // true.
                if (DateUtil.isNetworkAvailable()) {
                    int tryTimes = 0;
                    do {
                        if (isConnected()) {
                            return;
                        }
                        if (socket != null) {
                            socket.connect();
                        } else {
                            // With no socket, a fresh server lookup and a new socket are started
                            // instead.
                            startConnectThread();
                        }
                        tryTimes++;
                    } while (tryTimes < 3);
                }
            }
        }
    };

    private io.socket.emitter.Emitter.Listener connectErrorListener = new io.socket.emitter.Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                Logger.d("YKSocketIOManager", "connect error:" + args[0].toString());
            }
        }
    };

   private io.socket.emitter.Emitter.Listener responseListener = new io.socket.emitter.Emitter.Listener() {
       @Override
       public void call(Object... args) {
           if (args.length > 0) {
               Logger.d("YKSocketIOManager", "response:" + args[0].toString());
               try {
                   JSONObject responseObject = new JSONObject(args[0].toString());
                   // getJSONObject throws when "result" is missing. The catch then logs the reply
                   // and drops it, so the pending callback is not called.
                   JSONObject resultObj = responseObject.getJSONObject("result");
                   DialogMessageData message = DialogMessageData.fromJson(resultObj);
                   if (message != null) {
                       String sessionId = responseObject.optString("session_id");
                       PendingRequest request = pendingRequests.get(sessionId);
                       if (request != null) {
                           final ResultCallback requestCallback = request.requestCallback;
                           // For a sent chat message, the server's copy is fitted to the local
                           // one: it keeps the request's dialog id and local dateline, and the
                           // server's dateline moves into revision. Example: local 5000 and server
                           // 5120 give dateline 5000 and revision 5120.
                           if (request.requestData instanceof DialogMessageData) {
                               DialogMessageData requestMsg = (DialogMessageData) request.requestData;
                               message.setDialogId(requestMsg.getDialogId());
                               message.setRevision(message.getDateline());
                               message.setDateline(requestMsg.getDateline());
                           }
                           final PendingRequest finalRequest = request;
                           final DialogMessageData finalMessage = message;
                           Runnable callbackRunnable = new Runnable() {
                               @Override
                               public void run() {
                                   if (requestCallback != null) {
                                       // Success is reported with isFailure false and errorCode
                                       // -1.
                                       requestCallback.onResult(finalRequest.requestType, finalMessage, false, -1);
                                   }
                               }
                           };
                           handler.post(callbackRunnable);
                       }
                   }
               } catch (JSONException e) {
                   Logger.e("YKSocketIOManager", "json excption: value:" + args[0].toString());
               }
           }
       }
   };


    /**
     * The database file name is appended directly to the user directory string, and only the
     * file's existence is tested.
     */
    private boolean hasLocalDatabase(){
        String databasePath = AppSettings.getUserDir() + "cipher_chat.db";
        File dbFile = new File(databasePath);
        return dbFile.exists();
    }

    /**
     * Bound to the main looper. It holds the manager through a weak reference, so a queued delayed
     * message does not keep the manager alive; once the manager is gone, messages are ignored.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<SocketChatManager> activity;

        public MainHandler(SocketChatManager activityWeakReference) {
            super(Looper.getMainLooper());
            activity = new WeakReference<>(activityWeakReference);
        }

        @Override
        public void handleMessage(Message msg) {
            SocketChatManager activity = this.activity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 0 is the only one handled. It is scheduled after auth errors, and it
                    // starts a fresh connect only while an account still exists.
                    case 0:
                        // delayed reconnect
                        if (AppSettings.hasAccount(GKApplication.getInstance())) {
                            activity.startConnectThread();
                        }
                        break;
                }
            }
        }
    }

    private void saveMessage(DialogMessageData chatMessage) {
        // In private and remind dialogs, the user's own messages do not raise the unread count. In
        // every other dialog, each saved message does.
        if (chatMessage.getDialogId().startsWith("private:") || chatMessage.getDialogId().startsWith("remind:")) {
            if(chatMessage.getSenderId() != CloudApi.getInstance().getMemberId()) {
                ChatDataBaseManager.getInstance().incrementUnreadCount(chatMessage.getDialogId());
            }
        } else {
            ChatDataBaseManager.getInstance().incrementUnreadCount(chatMessage.getDialogId());
        }
        // The message is saved only after the unread count has changed.
        ChatDataBaseManager.getInstance().saveMessageAndNotify(chatMessage, true);
    }

    private void fetchDialog(final DialogMessageData chatMessage) {
        requestDialog(chatMessage.getDialogId(), new ResponseCallback() {
            @Override
            public void onResponse(int what, Object data, int errorCode) {
                if (data != null) {
                    DialogData dialogData = (DialogData) data;
                    // A null reply does nothing. A non-200 reply is only logged, so the triggering
                    // message is not saved and dialogsVersion does not move.
                    if (dialogData.getCode() == 200) {
                        ChatDataBaseManager.getInstance().saveDialog(dialogData);
                        // Org dialogs record only the message dateline, the same as the live path
                        // for known org dialogs. Other dialogs get their members first and then
                        // the message.
                        if (isOrgDialog(chatMessage.getDialogId())) {
                            ChatDataBaseManager.getInstance().updateLastMessageDateline(chatMessage.getDialogId(), chatMessage.getDateline());
                        } else {
                            ChatDataBaseManager.getInstance().addDialogMembers(dialogData.getDialogId(), dialogData.getMemberList());
                            saveMessage(chatMessage);
                        }
                        // Both branches advance dialogsVersion to the triggering message and
                        // persist it.
                        dialogsVersion = chatMessage.getDateline();
                        AppSettings.setDialogDateline(GKApplication.getInstance(), dialogsVersion);
                    } else {
                        Logger.d("YKSocketIOManager", "error:" + dialogData.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Requests one dialog by id from host + "/dialog". Unlike the helpers below, it does not check
     * whether host is set.
     */
    public AsyncTask requestDialog(String dialogId, ResponseCallback callback) {
        String apiUrl = host + "/dialog";
        return CloudApi.getInstance().fetchFileActivityAsync(apiUrl, dialogId, callback);
    }

    private void flushPendingDialogs(){
        if (pendingDialogs.size() > 0){
            // The whole batch is handed over and then cleared, so the next connect starts with an
            // empty batch.
            DataDifferentialHelper.getInstance().processDifferentials(pendingDialogs);
            pendingDialogs.clear();
        }
    }

    private void cacheDialogMessages(ArrayList<DialogMessageData> messages){
        for (DialogMessageData item: messages){
            String action = item.getAct();
            // Only messages whose act is a known event type are kept; every other message in the
            // page is skipped.
            if (EventTypes.eventTypes.contains(action)){
                pendingDialogs.add(item);
            }
        }
    }

    public int getConnectState() {
        return connectState;
    }

    /**
     * Broadcasts on every call, even when the value does not change.
     */
    private void setConnectState(int connectState) {
        this.connectState = connectState;
        DialogFragment.notifyConnectStateChanged(GKApplication.getInstance());
    }

    /**
     * A connected socket is kept. Otherwise any running connect thread is replaced, and the server
     * list is fetched again.
     */
    public void tryConnect() {
        Logger.d("YKSocketIOManager", "try connect");
        if (socket != null && socket.connected()) {
            Logger.d("YKSocketIOManager", "is already connect");
        } else {
            startConnectThread();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void sendMessage(final DialogMessageData chatMessage, final ResultCallback callback, DialogData dialogData) {
        // Request type 2 builds the parameters from the message and dialog. The overload below
        // sends parameters the caller built, with type 3.
        emitWithSessionAndCallback("sendMessage", chatMessage.toParams(dialogData), chatMessage, callback, 2);
    }

    public void sendMessage(final DialogMessageData chatMessage, final ResultCallback callback, HashMap<String, Object> params) {
        emitWithSessionAndCallback("sendMessage", params, chatMessage, callback, 3);
    }

    /**
     * Sent without a callback, so no pending entry is stored and a failure is not reported to
     * anyone.
     */
    public void markDialogRead(String dialogId) {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("dialog_id", dialogId);
        emitWithSessionAndCallback("setDialogRead", parameters, null, null, 0);
    }

    /**
     * Leaving a conversation marks what was read there, on the device and on the server.
     */
    public void leaveDialog(String dialogId) {
        // The local mark comes first, so the local state changes even when the socket is down and
        // the emit fails.
        ChatDataBaseManager.getInstance().markDialogRead(dialogId);
        markDialogRead(dialogId);
    }

    /**
     * Sends the same setDialogRead event as markDialogRead, with message_id added to the
     * parameters, and again without a callback.
     */
    public void markMessageRead(String dialogId, String messageId) {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("dialog_id", dialogId);
        parameters.put("message_id", messageId);
        emitWithSession("setDialogRead", parameters);
    }

    public AsyncTask renameDialog(String dialogId, String newName, ResponseCallback simpleCallback) {
        // host is empty until initSocket runs. Until then this shows a toast and returns null, so
        // callers must accept a null task; the same rule holds for the other checked helpers.
        if (TextUtils.isEmpty(host)) {
            AppDialogs.sendToastRes(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            String apiUrl = host + "/dialog";
            return CloudApi.getInstance().renameDialog(apiUrl, dialogId, newName, simpleCallback);
        }
    }

    public AsyncTask sendShareMessage(int lastServerIndex, ArrayList<Integer> serverIds, String fileIds, String filePaths, String publicIds, String dialogId, ResponseCallback simpleCallback) {
        if (TextUtils.isEmpty(host)) {
            AppDialogs.sendToastRes(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            // File shares go to host + "/file" rather than to a dialog path.
            String apiUrl = host + "/file";
            return CloudApi.getInstance().sendShareMessage(lastServerIndex, apiUrl, serverIds, fileIds, filePaths, publicIds, dialogId, simpleCallback);
        }
    }

    public AsyncTask setDialogStick(String dialogId, int isStick, ResponseCallback callback) {
        Logger.d("YKSocketIOManager", "setDialogStick");
        if (TextUtils.isEmpty(host)) {
            AppDialogs.sendToastRes(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            // For dialog id "abc" the URL becomes host + "/dialog/abc/member".
            String apiUrl = host + String.format("/dialog/%s/member", dialogId);
            return CloudApi.getInstance().setDialogTop(apiUrl, isStick, callback);
        }
    }

    public AsyncTask setDialogSetting(String dialogId, int isStick, int isMute, ResponseCallback callback) {
        Logger.d("YKSocketIOManager", "setDialogSetting");
        if (TextUtils.isEmpty(host)) {
            AppDialogs.sendToastRes(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            String apiUrl = host + String.format("/dialog/%s/member", dialogId);
            // Uses the same member URL as setDialogStick, but sends both the stick flag and the
            // mute flag.
            return CloudApi.getInstance().setDialogTopAndMute(apiUrl, isStick, isMute, callback);
        }
    }

    public void disconnectSocket() {
        if (socket != null){
            // Listeners are removed before disconnecting, so the disconnect event this produces
            // does not start the retry loop in disconnectListener.
            socket.off("message", messageListener);
            socket.off("err", errorListener);
            socket.off("dialogRead", readListener);
            socket.off("dialogSetting", settingListener);
            socket.off("connected", connectedListener);
            socket.off("disconnect", disconnectListener);
            socket.off("connect_error", connectErrorListener);
            socket.off("response", responseListener);
            socket.off("deleteMessage", deleteListener);
            socket.disconnect();
            socket.close();
            // With the socket null, isConnected returns false, and later sends fail at once
            // through the failure path in emitWithSessionAndCallback.
            socket = null;
        }
    }

    /**
     * Closes the socket and drops the singleton. The next getInstance then builds a new instance
     * with empty versions and an empty pending cache.
     */
    public static void release() {
        if (instance != null) {
            instance.disconnectSocket();
            instance = null;
        }
    }

    private void syncDialogs() throws ChatOauthError {
        String apiUrl = host + "/dialogs2";
        DialogListData response = CloudApi.getInstance().fetchChangesSince(apiUrl, dialogsVersion);
        if (response != null) {
            if (response.getCode() == 200) {
                ArrayList<DialogData> serverList = response.getDialogs();
                // An empty list leaves the version unchanged.
                if (serverList.size() > 0) {
                    ChatDataBaseManager.getInstance().saveDialogs(response.getDialogs());
                    for (DialogData dialog : serverList) {
                        // Messages are synced dialog by dialog, in list order. If one of these
                        // calls throws ChatOauthError, the version below is not stored, so the
                        // next connect asks for the same range again.
                        syncDialogMessages(dialog);
                    }
                    // The first entry's dateline is stored as the new version, so the next connect
                    // asks only for changes after it.
                    dialogsVersion = serverList.get(0).getDateline();
                    AppSettings.setDialogDateline(GKApplication.getInstance(), dialogsVersion);
                }
            } else if (response.getErrorCode() == 40101 || response.getErrorCode() == 40102 || response.getErrorCode() == 40310){
                throw new ChatOauthError(101);
            }
        }
    }

    /**
     * Hands the dialog's member list, with its dialog and ent ids, to the contact fetcher.
     */
    public void syncDialogMembers(DialogData dialog){
        ArrayList<DialogMember> members = dialog.getMemberList();
        ContactMemberFetcher.getInstance().fetchMembersByIds(dialog.getDialogId(), dialog.getEntId(), members);
    }

    private void syncDialogsRead() throws ChatOauthError {
        String apiUrl = host + "/dialogs/read";
        // Same pattern as syncDialogs, applied to read marks with readsVersion as the since value.
        EntListResponse response = CloudApi.getInstance().fetchDialogsSince(apiUrl, readsVersion);
        Logger.d("YKSocketIOManager", "getDialogsRead:" + apiUrl);
        if (response != null) {
            if (response.getCode() == 200) {
                ArrayList<DialogReadState> serverList = response.getItems();
                if (serverList.size() > 0) {
                    ChatDataBaseManager.getInstance().updateReadDatelines(response.getItems());
                    readsVersion = serverList.get(0).getDateline();
                    AppSettings.setReadDialogDateline(GKApplication.getInstance(), readsVersion);
                }
            } else if (response.getErrorCode() == 40101 || response.getErrorCode() == 40102 || response.getErrorCode() == 40310){
                throw new ChatOauthError(101);
            }
        }
    }

    private void syncDialogsSettings() throws ChatOauthError {
        String apiUrl = host + "/dialogs/setting";
        // Same pattern again, applied to per-dialog settings with settingsVersion.
        DialogSettingListResponse response = CloudApi.getInstance().fetchDialogsSetting(apiUrl, settingsVersion);
        Logger.d("YKSocketIOManager", "getDialogsSettings:" + apiUrl);
        if (response != null) {
            if (response.getCode() == 200) {
                ArrayList<DialogSetting> serverList = response.getItems();
                if (serverList.size() > 0) {
                    ChatDataBaseManager.getInstance().saveDialogSettings(response.getItems());
                    settingsVersion = serverList.get(0).getDateline();
                    AppSettings.setDialogSettingDateline(GKApplication.getInstance(), settingsVersion);
                }
            } else if (response.getErrorCode() == 40101 || response.getErrorCode() == 40102 || response.getErrorCode() == 40310){
                throw new ChatOauthError(101);
            }
        }
    }

    public AsyncTask setMessageFavorite(String messageId, boolean favorite, ResponseCallback callback) {
        // No host check: the message id is placed into host + "/message/<id>/favorite".
        String apiUrl = host + String.format("/message/%s/favorite", messageId);
        return CloudApi.getInstance().setMessageFavorite(apiUrl, favorite, callback);
    }

    public AsyncTask requestUnreadCount(String dialogId, ResponseCallback callback) {
        // The dialog id, not a message id, fills the path and is also passed as the request id.
        String apiUrl = host + String.format("/message/%s/read/count", dialogId);
        return CloudApi.getInstance().fetchMessageById(apiUrl, dialogId, callback);
    }


    private void syncDialogMessages(DialogData dialog) throws ChatOauthError {
        String dialogId = dialog.getDialogId();
        long lastMessageDateline = ChatDataBaseManager.getInstance().getLastMessageDateline(dialogId);
        Logger.d("YKSocketIOManager", "getMessagesInDialog:" + dialogId);
        // A stored dateline of 0 means no messages are stored, so nothing is fetched. The dialog's
        // own dateline is recorded instead, and later syncs start from there.
        if (lastMessageDateline > 0) {
            DialogMessageList response = null;
            // Org dialogs page "down" 50 at a time from the stored dateline. Other dialogs take
            // one batch of up to 10.
            if (isOrgDialog(dialogId)) {
                String apiUrl = host + String.format("/dialog/%s/message", dialogId);
                response = CloudApi.getInstance().fetchMessages(apiUrl, dialogId, lastMessageDateline, 50, "down", false);
            } else {
                String apiUrl = host + String.format("/dialog/%s/messages", dialogId);
                response = CloudApi.getInstance().fetchMessagesFrom(apiUrl, dialogId, lastMessageDateline, 10);
            }
            if (response != null) {
                if (response.getCode() == 200) {
                    int size = response.getMessages().size();
                    if (size > 0) {
                        ArrayList<DialogMessageData> messages = response.getMessages();
                        ChatDataBaseManager.getInstance().sortMessagesByDateline(messages);
                        if (isOrgDialog(dialogId)){
                            // Org messages are not saved here; they are cached for
                            // flushPendingDialogs.
                            cacheDialogMessages(messages);
                            // Moving the stored dateline to the last message after sorting, before
                            // recursing, is what makes the next page start after this one.
                            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogId, messages.get(size - 1).getDateline());
                            // a full page came back, fetch the next one
                            if (size >= 50) {
                                // Example: 120 new messages come as pages of 50, 50 and 20, and
                                // the third page stops the recursion. The two 300 ms sleeps run
                                // only as the calls unwind, after every page has been fetched.
                                syncDialogMessages(dialog);
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Other dialogs are saved without notification. Then the stored pieces
                            // are merged over the span from the first to the last sorted message,
                            // and the dialog's datelines are combined first when its dynamic table
                            // is not empty.
                            ChatDataBaseManager.getInstance().saveMessagesSilently(messages);
                            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogId, messages.get(size - 1).getDateline());
                            if (ChatDataBaseManager.getInstance().isDynamicTableEmpty(dialogId)) {
                                ChatDataBaseManager.getInstance().combineDialogPieces(dialogId, messages.get(0).getDateline(), messages.get(size - 1).getDateline());
                            }else {
                                ChatDataBaseManager.getInstance().combineDialogDatelines(dialogId);
                                ChatDataBaseManager.getInstance().combineDialogPieces(dialogId, messages.get(0).getDateline(), messages.get(size - 1).getDateline());
                            }
                        }
                    }
                } else if (response.getErrorCode() == 40101 || response.getErrorCode() == 40102 || response.getErrorCode() == 40310){
                    throw new ChatOauthError(101);
                }
            }
        } else {
            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogId, dialog.getDateline());
        }
    }

    public AsyncTask fetchUpMessages(String dialogId, int size, long dateline, ResponseCallback simpleCallback) {
        if (TextUtils.isEmpty(host)) {
            AppDialogs.sendToastRes(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            // Pages in direction "up" from dateline, the opposite of the "down" paging used by the
            // connect sync, and returns the async task.
            String apiUrl = host + String.format("/dialog/%s/message", dialogId);
            return CloudApi.getInstance().fetchMessagesAsync(apiUrl, dialogId, dateline, size,
                "up", true, simpleCallback);
        }
    }


    /**
     * Not synchronized itself; ensureConnectThread guards the actual start.
     */
    private void startConnectThread() {
        // Interrupting the old thread ends it without a socket. Clearing chatServer makes the new
        // thread fetch the server list again instead of reusing the old host.
        if (connectThread != null){
            connectThread.interrupt();
            connectThread = null;
        }
        chatServer = null;
        ensureConnectThread();
    }

    /**
     * Synchronized so that two callers who both see null cannot start two threads.
     */
    private synchronized void ensureConnectThread() {
        if (null == connectThread) {
            connectThread = createConnectThread();
            connectThread.start();
            // State 0 is broadcast after the thread has started.
            setConnectState(0);
        }
    }

    private Thread createConnectThread() {
        return new Thread() {
            @Override
            public void run() {
                // Without network the thread ends at once and connectThread stays set.
                // ensureConnectThread then starts no other thread until startConnectThread clears
                // it.
                if (DateUtil.isNetworkAvailable()) {
                    // Servers are requested every 10 seconds until one is found. A 200 reply ends
                    // the loop even when its list is empty, and so does a non-200 reply once the
                    // account is gone. A null reply always retries. An interrupt ends the thread,
                    // as a newer one has taken over.
                    while (chatServer == null) {
                        ServerListData serverListData = CloudApi.getInstance().fetchDefaultServers();
                        if (serverListData != null) {
                            if (serverListData.getCode() == 200) {
                                ArrayList<ServerInfo> serverInfoList = serverListData.getServers();
                                if (serverInfoList.size() > 0) {
                                    // Only the first listed server is used.
                                    chatServer = serverInfoList.get(0);
                                }
                                break;
                            } else {
                                if (!AppSettings.hasAccount(GKApplication.getInstance())) {
                                    break;
                                }
                            }
                        }
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // The loop can exit with no server, either on a 200 reply with an empty list
                    // or once the account is gone.
                    if (chatServer == null) {
                        Logger.d("YKSocketIOManager", "socket io host is empty");
                        return;
                    }
                    // A thread interrupted during its last lookup leaves the socket to the newer one.
                    if (isInterrupted()) {
                        return;
                    }
                    initSocket();
                    // initSocket leaves socket unchanged when the URL is malformed, so connect is
                    // called only on a non-null socket.
                    if (socket != null) {
                        socket.connect();
                    }
                }
            }
        };
    }

    public synchronized void reconnectIfNeeded(Context context) {
        if (AppSettings.hasAccount(context)) {
            // With a token, the existing socket reconnects, and nothing happens if there is no
            // socket. Without a token, a full lookup starts.
            if (CloudApi.getInstance().hasAccessToken()) {
                if (socket != null) {
                    socket.connect();
                }
            } else {
                startConnectThread();
            }
        }
    }

	/**
	 * Registers the reminder with the notification helper and then shows what is pending.
	 */
	@Override
	public void onReminderReceived(NotificationData data) {
		NotificationHelper.getInstance().registerDialog(data);
		NotificationHelper.getInstance().showPending();
	}


    /**
     * Serializes sends, so that the connectivity check, the emit and the pending-request entry
     * happen together for one request at a time.
     */
    private final Object sendLock = new Object();

    /**
     * Last id handed out; newSessionId keeps ids strictly increasing.
     */
    private long lastSessionId;

    public synchronized String newSessionId() {
        // The id is the current time in milliseconds, or one more than the last id when the clock
        // has not passed it, so two requests in the same millisecond never share an id.
        lastSessionId = Math.max(lastSessionId + 1, System.currentTimeMillis());
        // Example: if lastSessionId is 1700 and the clock reads 1700, the id is 1701; if the clock
        // then reads 1750, the id is 1750.
        return "" + lastSessionId;
    }

    /**
     * Fire-and-forget send: no callback, no pending entry, request type 0.
     */
    private void emitWithSession(final String action, final HashMap<String, Object> params) {
        emitWithSessionAndCallback(action, params, null, null, 0);
    }

    private void emitWithSessionAndCallback(final String action,
                                            final HashMap<String, Object> params,
                                            final Object requestData,
                                            final ResultCallback callback,
                                            final int requestType) {
        synchronized (sendLock) {
            // When the socket is not connected or there is no network, nothing is sent. The
            // failure is posted to the main thread with errorCode -1, and no pending entry is
            // stored.
            if (!isConnected() || !DateUtil.isNetworkAvailable()) {
                Runnable callbackRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(requestType, requestData, true, -1);
                        }
                    }
                };
                handler.post(callbackRunnable);
                return;
            }
            HashMap<String, Object> extra = new HashMap<>();
            String sessionId = newSessionId();
            extra.put("session_id", sessionId);
            // params are added after session_id, so a "session_id" key in params would replace the
            // generated one.
            extra.putAll(params);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Gson turns the map into a single JSON string, which is emitted as the event's only
            // argument.
            String str = gson.toJson(extra);
            Logger.d("YKSocketIOManager", action + ":" + str);
            socket.emit(action, str);
            // Only requests with a callback are remembered. Replies to the others find no entry
            // and are dropped.
            if (callback != null) {
                pendingRequests.put(sessionId, new PendingRequest(requestType, requestData, callback));
            }
        }
    }
}
