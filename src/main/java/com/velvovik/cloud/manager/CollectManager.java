/*
 * Wraps the chat socket manager's upward message fetch and favorite calls in callback adapters.
 * Each running fetch is tracked in a map by dialog id, so a new fetch for that dialog or cancel
 * drops the earlier one; a finished fetch removes its own entry and converts the socket's list
 * into a MessageListResult before calling back.
 */
package com.velvovik.cloud.manager;

import android.os.AsyncTask;

import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogMessageList;
import com.velvovik.cloud.data.MessageListResult;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.HttpCallback;
import com.velvovik.library.callback.RequestCallback;

import java.util.HashMap;

/**
 * Fetches older messages of a dialog from the chat server for the received-files screen; one
 * fetch per dialog at a time, which cancel(dialogId) drops. Also collects and uncollects
 * messages for the current member.
 */
public class CollectManager {
    private static final CollectManager INSTANCE = new CollectManager();

    /**
     * The running fetch per dialog id; every access synchronizes on the map itself.
     */
    private final HashMap<String, AsyncTask> tasks = new HashMap<>();

    public static CollectManager getInstance() {
        return INSTANCE;
    }

    /**
     * Up to size messages older than dateline. The callback gets a MessageListResult, or null
     * when the server could not be reached; status 1 means no network.
     */
    public AsyncTask fetchMessages(final String dialogId, int size, long dateline, final RequestCallback callback) {
        // Any fetch already running for this dialog is cancelled first, so at most one is tracked
        // per dialog.
        cancel(dialogId);
        AsyncTask task = SocketChatManager.getInstance().fetchUpMessages(dialogId, size, dateline,
                new HttpEngine.ResponseCallback() {
                    @Override
                    public void onResponse(int what, Object result, int errorCode) {
                        synchronized (tasks) {
                            // The finished fetch drops its map entry before the callback runs, so
                            // a later cancel finds nothing to stop.
                            tasks.remove(dialogId);
                        }
                        MessageListResult messages = null;
                        // Only a DialogMessageList is converted, copying code and error fields;
                        // any other result, null included, reaches the callback as null.
                        if (result instanceof DialogMessageList) {
                            DialogMessageList list = (DialogMessageList) result;
                            messages = new MessageListResult();
                            messages.setCode(list.getCode());
                            messages.setErrorCode(list.getErrorCode());
                            messages.setErrorMsg(list.getErrorMsg());
                            // A null message list leaves the result's list as constructed instead
                            // of failing on addAll.
                            if (list.getMessages() != null) {
                                messages.getMessages().addAll(list.getMessages());
                            }
                        }
                        if (callback != null) {
                            callback.onResult(what, messages, errorCode);
                        }
                    }
                });
        // A null task is neither tracked nor cancellable, and is returned as null.
        if (task != null) {
            synchronized (tasks) {
                tasks.put(dialogId, task);
            }
        }
        return task;
    }

    public void cancel(String dialogId) {
        AsyncTask task;
        synchronized (tasks) {
            // The entry is removed under the map lock but the task is cancelled outside it;
            // cancel(true) lets a running task be interrupted.
            task = tasks.remove(dialogId);
        }
        if (task != null) {
            task.cancel(true);
        }
    }

    public AsyncTask addCollect(String messageId, HttpCallback callback) {
        return SocketChatManager.getInstance().setMessageFavorite(messageId, true, toResponseCallback(callback));
    }

    public AsyncTask deleteCollect(String messageId, HttpCallback callback) {
        return SocketChatManager.getInstance().setMessageFavorite(messageId, false, toResponseCallback(callback));
    }

    /**
     * Adapts an HttpCallback to the socket manager's callback; with a null callback the response
     * is dropped.
     */
    private static HttpEngine.ResponseCallback toResponseCallback(final HttpCallback callback) {
        return new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int what, Object result, int errorCode) {
                if (callback != null) {
                    callback.onReceiveHttpResponse(what, result, errorCode);
                }
            }
        };
    }
}
