/*
 * Keeps the chat side loaded for a signed-in account: each accepted start runs one worker thread
 * that fetches the common members through CloudApi, stores them in ContactCache and then asks
 * SocketChatManager to connect. When the network is down or the fetch throws ApiException, the
 * main-looper handler schedules message 1 forty seconds later. That message restarts the service
 * with check_for_complete, which can drop the finished worker so that a new one starts. The worker
 * sets running, and onStartCommand reads it to decide whether the old thread may be thrown away.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.lang.ref.WeakReference;

public class ChatService extends Service{

    /**
     * Set true by the worker while it fetches and connects, and false after either success or
     * failure; read on the main thread in onStartCommand.
     */
    private boolean running;
    /**
     * The field still holds the worker after it finishes. A new worker starts only after a start
     * carrying check_for_complete finds running false and clears it.
     */
    private Thread loadThread;
    private ChatRetryHandler handler = new ChatRetryHandler(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppSettings.hasAccount(this)) {
            // A null intent is possible on a sticky restart, so it is checked before reading the
            // extra.
            if (intent!=null && intent.getBooleanExtra("check_for_complete", false)){
                Logger.error("ChatService","check complete");
                if (!running) {
                    Logger.error("ChatService"," is not running in thread");
                    if (loadThread != null) {
                        loadThread.interrupt();
                        loadThread = null;
                    }
                }
            }
            // Unless the field was cleared above, a start while a worker reference exists does
            // nothing.
            if (loadThread == null) {
                loadThread = new Thread() {
                    public void run() {
                        if (DateUtil.isNetworkAvailable()) {
                            running = true;
                            try {
                                loadCommonMembers();
                                SocketChatManager.getInstance().tryConnect();
                            }catch (ApiException e){
                                // Removing pending message 1 first keeps at most one retry queued
                                // at any time.
                                handler.removeMessages(1);
                                handler.sendEmptyMessageDelayed(1 , 40000);
                                Logger.warn("ChatService" ,e.getMessage());
                                running = false;
                            }
                            // Runs after both the success path and the catch block.
                            running = false;
                        }else{
                            // retry later
                            handler.removeMessages(1);
                            // The offline path schedules the same 40-second retry; running stays
                            // false because it was never set.
                            handler.sendEmptyMessageDelayed(1 , 40000);
                        }

                    }
                };
                loadThread.start();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.error("ChatService","onCreate");
    }




    private void loadCommonMembers() throws ApiException {
        MemberListData commonMembers = CloudApi.getInstance().fetchTopMembers(true);
        // A null result and a non-200 code both become ApiException, so the worker treats them
        // like a failed call and schedules a retry.
        if (commonMembers == null) {
            throw new ApiException("getCommonMembers commonContact null");
        }
        int errorCode = commonMembers.getCode();
        // The check uses getCode, while the message reports getErrorCode.
        if (errorCode != 200) {
            throw new ApiException("getCommonMembers errorcode:" +
                    commonMembers.getErrorCode());
        }
        // Contacts are saved only after both checks pass.
        ContactCache.getInstance().saveCommonContacts(commonMembers.getList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error("ChatService","onDestroy");
        if (loadThread != null){
            loadThread.interrupt();
            loadThread = null;
        }
    }

    /**
     * Holds the service weakly, so a delayed retry does not keep a destroyed service reachable;
     * the message is dropped once the service is collected.
     */
    private static class ChatRetryHandler extends Handler {
        private final WeakReference<ChatService> serviceRef;

        public ChatRetryHandler(ChatService service) {
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatService service = serviceRef.get();
            if (service == null) return;
            switch (msg.what) {
                case 1:
                    Logger.error("ChatService" ,"retry");
                    // startService on a running service reaches its onStartCommand, which here
                    // arrives with check_for_complete set to true.
                    Intent intent = new Intent(service ,ChatService.class);
                    intent.putExtra("check_for_complete",true);
                    service.startService(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
