/*
 * Puts pending downloads back on the application's download queue, once in onCreate and again
 * whenever the app's own net broadcast arrives. The path is NetReceiver, then
 * sendMessageThrottled, then handler message 1, then resumeDownloads and restoreDownloads on the
 * handler's thread. The content observer on the downloads URI only logs changes. Binding is
 * refused, so the service works only when started.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.DownloadTask;
import com.velvovik.library.util.Logger;

public class DownloadService extends Service {

    private DownloadObserver observer;
    /**
     * Millisecond timestamp compared with the clock in sendMessageThrottled.
     */
    long lastSendTime;

    NetReceiver netReceiver = new NetReceiver();

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which is
     * where restores from the net broadcast run.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    resumeDownloads();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void resumeDownloads() {
        restoreDownloads();
    }


    private void sendMessageThrottled(int code) {
        Logger.error("DownloadService", "sendMessageCrossThread:" + code);
        // A message goes out only when more than 1000 ms have passed since lastSendTime.
        if (System.currentTimeMillis() - lastSendTime > 1000) {
            handler.sendEmptyMessage(code);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvovik.cloud.action_net");
        registerReceiver(netReceiver, filter);
        Logger.debug("DownloadService", "onCreate");
        observer = new DownloadObserver();
        // Passing true also reports changes to URIs below CONTENT_URI.
        getContentResolver().registerContentObserver(DownloadContract.Downloads.CONTENT_URI, true, observer);
        restoreDownloads();
    }


    @Override
    public void onDestroy() {
        // The receiver and the observer are unregistered here, matching the two registrations in
        // onCreate.
        unregisterReceiver(netReceiver);
        getContentResolver().unregisterContentObserver(observer);
        Logger.debug("DownloadService", "onDestroy");
        super.onDestroy();

    }

    // re-queues the stored downloads
    private void restoreDownloads() {
        // Column 0 of each row is taken as the download id.
        Cursor c = DownloadManager.getInstance().getPendingCursor(this);

        if (c == null) {
            return;
        }

        if (c.moveToFirst()) {
            do {
                // The same id is the queue key and is used to load the stored item for the new
                // DownloadTask.
                GKApplication.getInstance().getDownloadQueue().addTask(c.getLong(0),
                        new DownloadTask(this, DownloadManager.getInstance().getDownloadItem(c.getLong(0)), null)
                        , 0);
            } while (c.moveToNext());

            c.close();
            // Pending entries are cleared only after at least one row was queued; an empty cursor
            // leaves them untouched.
            DownloadManager.getInstance().clearPending(this);
        } else {
            c.close();
        }
    }

    private class DownloadObserver extends ContentObserver {
        public DownloadObserver() {
            // onChange callbacks are delivered through this handler's looper.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.debug("DownloadService", "onChange");
        }
    }

    class NetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("DownloadService", "onNetReceiver");
            // Only the app's own net action triggers a restore.
            if ("com.velvovik.cloud.action_net".equals(intent.getAction())) {
                sendMessageThrottled(1);
            }
        }
    }
}
