/*
 * Singleton view of the local chat store for the message screens; reads and writes pass straight
 * to ChatDataBaseManager. For live updates, it registers itself as that store's MessageReceiver
 * while at least one screen listener is registered. Each incoming message is reposted to the main
 * thread and handed to every listener.
 */
package com.velvovik.cloud.net;

import android.os.Handler;
import android.os.Looper;

import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.cloud.manager.ChatDataBaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The dialogs, members and file messages the message screens read, taken from the local chat
 * store. Screens that register get every new message of any dialog on the main thread.
 */
public class DialogDataManager implements ChatDataBaseManager.MessageReceiver {
    /**
     * One fixed key, so the store holds at most one receiver entry for this class.
     */
    private static final String RECEIVER_KEY = DialogDataManager.class.getSimpleName();
    private static final DialogDataManager INSTANCE = new DialogDataManager();

    /**
     * Listeners by caller-chosen key; registering a key again replaces its listener.
     */
    private final HashMap<String, MessageUpdateListener> listeners = new HashMap<>();
    /**
     * Keyed as dialogId + "/" + fileId, for example "d1/42", and guarded by its own lock.
     */
    private final HashMap<String, Integer> cacheStates = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static DialogDataManager getInstance() {
        return INSTANCE;
    }

    public DialogData getDialogById(String dialogId) {
        return ChatDataBaseManager.getInstance().getDialogById(dialogId);
    }

    /**
     * The chat dialogs a message can be sent to.
     */
    public ArrayList<DialogData> getDialogList() {
        return ChatDataBaseManager.getInstance().getChatDialogs();
    }

    public DialogMember getMember(String dialogId, int memberId) {
        return ChatDataBaseManager.getInstance().getDialogMember(dialogId, memberId);
    }

    /**
     * The files of the dialog's stored messages between the datelines, newest first; start below
     * 0 means from the first message and end 0 or below up to the newest. offset and size page
     * over the messages.
     */
    public ArrayList<FileAttachment> loadMessages(String dialogId, long start, long end, int offset, int size) {
        // Paging counts messages, not files: size 20 reads at most 20 messages, which may give
        // more or fewer attachments. Example: start -1 and end 0 become 0 and Long.MAX_VALUE.
        ArrayList<DialogMessageData> messages = ChatDataBaseManager.getInstance().queryMessages(dialogId,
                start < 0 ? 0 : start, end <= 0 ? Long.MAX_VALUE : end, offset, size);
        // Reverses the order the store returned before attachments are collected; the attachments
        // of one message stay together.
        Collections.reverse(messages);
        ArrayList<FileAttachment> attachments = new ArrayList<>();
        for (DialogMessageData message : messages) {
            attachments.addAll(FileAttachment.fromMessage(message));
        }
        return attachments;
    }

    /**
     * Stores messages fetched from the server for the dialog.
     */
    public void updateMessages(ArrayList<DialogMessageData> messages, String dialogId) {
        ChatDataBaseManager.getInstance().saveDialogMessages(messages, dialogId);
    }

    /**
     * 1 while the file of the attachment is being cached, 0 otherwise.
     */
    public void setCacheState(FileAttachment attachment, int state) {
        synchronized (cacheStates) {
            cacheStates.put(attachment.getDialogId() + "/" + attachment.getFileId(), state);
        }
    }

    public boolean needBackToMain(String dialogId) {
        return ChatDataBaseManager.getInstance().shouldBackToMessageView(dialogId);
    }

    public void register(MessageUpdateListener listener, String key) {
        synchronized (listeners) {
            listeners.put(key, listener);
            // The store receiver is added when the map goes from zero to one listener.
            // Re-registering the only key also reaches this and registers again under the same
            // RECEIVER_KEY.
            if (listeners.size() == 1) {
                ChatDataBaseManager.getInstance().registerMessageReceiver(this, RECEIVER_KEY);
            }
        }
    }

    public void unregister(String key) {
        synchronized (listeners) {
            listeners.remove(key);
            // Removing the last listener detaches from the store, so later messages reach no
            // screen.
            if (listeners.isEmpty()) {
                ChatDataBaseManager.getInstance().unregisterMessageReceiver(RECEIVER_KEY);
            }
        }
    }

    @Override
    public void onMessageReceived(final DialogMessageData data) {
        // The store may call from any thread; posting moves delivery to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<MessageUpdateListener> current;
                synchronized (listeners) {
                    // A copy is taken under the lock and read outside it. A listener may then
                    // register or unregister during delivery without changing this loop, and the
                    // lock is not held while listeners run.
                    current = new ArrayList<>(listeners.values());
                }
                for (MessageUpdateListener listener : current) {
                    listener.onMessageUpdate(data);
                }
            }
        });
    }

    public interface MessageUpdateListener {
        void onMessageUpdate(DialogMessageData message);
    }
}
