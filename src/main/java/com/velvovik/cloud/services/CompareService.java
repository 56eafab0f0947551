/*
 * Signs the account in on a check thread and then runs a refresh loop that keeps the chat socket
 * connected while the app is in the foreground. onCreate builds both threads. onStartCommand picks
 * the login path or the resume path from the is_login extra and from whether mounts.db exists in
 * the user directory; it starts the check thread once and only re-broadcasts success on later
 * starts. The check thread posts message 3 forty seconds later, which starts the refresh thread
 * and registers the service with the application. When paused, the refresh thread waits on itself
 * until onVisibilityChanged wakes it through message 4.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class CompareService extends Service implements AppUtils.VisibilityListener {

    private Thread checkThread;
    private Thread refreshThread;
    /**
     * Set in onDestroy; the refresh loop checks it on every pass.
     */
    private boolean stopped = false;
    /**
     * A null intent keeps the value from the previous start.
     */
    private boolean isLogin = false;
    /**
     * Written by the refresh thread and read on the main thread in onVisibilityChanged.
     */
    public boolean refreshPaused;
    /**
     * Recomputed only when not logging in; otherwise it keeps its earlier value.
     */
    private boolean hasMountsDb = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            isLogin = intent.getBooleanExtra("is_login", false);
        }
        if (!isLogin) {
            String path = AppSettings.getUserDir() + "mounts.db";
            File file = new File(path);
            hasMountsDb = file.exists();
        }
        // Resume path with a saved session. The first start runs the check thread; a thread cannot
        // be started twice, so later starts only send the success broadcast again.
        if (!isLogin && hasMountsDb) {
            if ((checkThread.getState() == Thread.State.NEW)) {
                checkThread.start();
            } else {
                sendAuthBroadcast(true);
            }
        } else {
            // Login path, or no mounts.db: the check thread starts on the first call only, and
            // later calls do nothing.
            if ((checkThread.getState() == Thread.State.NEW)) {
                checkThread.start();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private final Handler handler = new CompareHandler(this);

    private static class CompareHandler extends Handler {
        private final WeakReference<CompareService> serviceRef;

        public CompareHandler(CompareService service) {
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CompareService service = serviceRef.get();
            if (service == null) return;
            switch (msg.what) {
                // The check thread posts this 40 seconds after it finishes, on either branch.
                case 3:
                    if (service.refreshThread != null) {
                        if (service.refreshThread.getState() == Thread.State.NEW) {
                            service.refreshThread.start();
                        }
                        // Runs on every message 3, even when the refresh thread was already
                        // started earlier.
                        GKApplication.getInstance().registerService(service);
                    }
                    break;
                case 4:
                    // wake the refresh thread that waits on itself
                    if (service.refreshThread != null && service.refreshThread.getState() == Thread.State.WAITING) {
                        Logger.error("thread", "refresh wake up");
                        synchronized (service.refreshThread) {
                            service.refreshThread.notify();
                        }
                    }
                    break;
            }
        }
    }

    public void initThreads() {
        checkThread = new Thread() {
            @Override
            public void run() {
                // On login the tokens are saved; with no login and no mounts.db the access token
                // is refreshed; in both cases initAfterLogin decides success or failure.
                if (isLogin || !hasMountsDb) {
                    if (!hasMountsDb && !isLogin) {
                        CloudApi.getInstance().refreshAccessToken();
                    } else {
                        CloudApi.getInstance().saveTokens();
                    }
                    if (CloudApi.getInstance().initAfterLogin()) {
                        CloudApi.getInstance().fetchSettings();
                        startChatService();
                        sendAuthBroadcast(true);
                        handler.sendEmptyMessageDelayed(1, 10000);
                        handler.sendEmptyMessageDelayed(3, 40000);
                    } else {
                        AppDialogs.sendToastRes(R.string.tip_invalid_login);
                        sendAuthBroadcast(false);
                    }
                } else {
                    // On the resume path success is broadcast before any network call, the result
                    // of initAfterLogin is ignored, and the refresh thread is still scheduled.
                    sendAuthBroadcast(true);
                    if (CloudApi.getInstance().refreshAccessToken()) {
                        CloudApi.getInstance().fetchSettings();
                        startChatService();
                    }
                    CloudApi.getInstance().initAfterLogin();
                    handler.sendEmptyMessageDelayed(3, 40000);
                }
            }
        };

        refreshThread = new Thread() {
            @Override
            public void run() {
                while (!stopped) {
                    // Without network, refreshPaused keeps its previous value, so the thread
                    // either sleeps again or waits.
                    if (DateUtil.isNetworkAvailable()) {
                        // A connect is tried only while the app is in the foreground and the
                        // socket is down; any other case pauses the loop.
                        if (GKApplication.getInstance().isForeground() && !SocketChatManager.getInstance().isConnected()) {
                            SocketChatManager.getInstance().tryConnect();
                            Logger.error(CompareService.class.getSimpleName(), "=========================>refresh");
                            refreshPaused = false;
                        } else {
                            refreshPaused = true;
                        }
                    }
                    try {
                        if (refreshPaused) {
                            // The wait has no timeout, so it ends only through message 4's notify
                            // or the interrupt from onDestroy, and the InterruptedException is
                            // swallowed right here.
                            synchronized (this) {
                                try {
                                    Logger.error("thread", "wait");
                                    this.wait();
                                } catch (InterruptedException e1) {
                                }
                            }
                        } else {
                            // sleep is static, so this pauses the refresh thread itself for 40
                            // seconds between checks.
                            this.sleep(40000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initThreads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before the interrupts, so a thread woken from sleep or wait sees it and
        // leaves its loop.
        stopped = true;
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
        if (refreshThread != null) {
            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    private void startChatService() {
        Intent intent = new Intent(GKApplication.getInstance(), ChatService.class);
        // ChatService reads only the check_for_complete extra, not the action.
        intent.setAction("com.velvovik.library.action.KEEP_ALIVE");

        startService(intent);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        Logger.error("thread", "visiable:" + visible);
        if (refreshThread == null) return;
        // The 1.1-second delay, together with removing any pending message 4, merges quick
        // visibility changes into one wake-up.
        if (visible && refreshPaused) {
            handler.removeMessages(4);
            handler.sendEmptyMessageDelayed(4, 1100);
        }
    }

    private void sendAuthBroadcast(boolean authSuccess) {
        // The auth_success extra carries the result of the sign-in attempt to receivers of
        // AUTH_ACTION.
        Intent intent = new Intent(BroadcastActions.AUTH_ACTION);
        intent.putExtra("auth_success", authSuccess);
        sendBroadcast(intent);
    }
}
