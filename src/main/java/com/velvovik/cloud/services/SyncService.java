/*
 * Runs SyncManager.runSync every syncIntervalMs on a background thread while the app is in the
 * foreground, and watches the battery to pause or resume download tasks. onCreate builds the
 * thread, starts it through handler message 1, registers the battery receiver and registers the
 * service with the application. In the background the thread waits on itself until
 * onVisibilityChanged posts message 2, which notifies it. The static lowPower and charging flags
 * are written by the battery receiver.
 */
package com.velvovik.cloud.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.SyncManager;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

public class SyncService extends Service implements AppUtils.VisibilityListener {
    /**
     * True when the last battery update showed below 30 percent.
     */
    public static boolean lowPower;
    public static boolean charging;
    private Thread syncThread;
    /**
     * Sleep between sync runs while in the foreground: 15000 ms.
     */
    private int syncIntervalMs = 15000;
    private boolean stopped;
    /**
     * Written by the sync thread and read on the main thread in onVisibilityChanged.
     */
    private boolean paused = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Only a thread still in state NEW can be started, so a repeated message 1
                    // does nothing.
                    if (syncThread != null && syncThread.getState() == Thread.State.NEW) {
                        syncThread.start();
                    }
                    break;
                case 2:
                    // wake the sync thread that waits on itself
                    if (syncThread != null && syncThread.getState() == Thread.State.WAITING) {
                        Logger.error("SyncService", "sync wake up");
                        // Synchronizes on the Thread object because run() waits while holding
                        // itself.
                        synchronized (syncThread) {
                            syncThread.notify();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.error("SyncService", "onCreate");
        startSyncThread();
        // The thread is started through the handler rather than directly.
        handler.sendEmptyMessage(1);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver is also handed the current battery
        // state when it registers.
        registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        GKApplication.getInstance().registerService(this);
    }

    public void startSyncThread() {
        syncThread = new Thread() {
            public void run() {
                while (!stopped) {
                    if (AppUtils.getInstance().isForeground()) {
                        SyncManager.runSync();
                        paused = false;
                    } else {
                        paused = true;
                    }
                    try {
                        if (paused) {
                            synchronized (this) {
                                try {
                                    Logger.error("SyncService", "sync wait");
                                    this.wait();
                                } catch (InterruptedException e1) {
                                }
                            }
                        } else {
                            // sleep is static, so the sync thread pauses itself here.
                            this.sleep(syncIntervalMs);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set and the thread interrupted, which ends its sleep or wait, so the loop
        // sees the flag on its next pass.
        stopped = true;
        // syncThread is always set by onCreate before onDestroy can run.
        syncThread.interrupt();
        unregisterReceiver(powerReceiver);
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }

        Logger.debug("SyncService", "onDestroy");
    }


    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);

                // Integer division truncates: level 45 with scale 150 gives 30, not low; level 44
                // gives 29, low.
                int percent = level * 100 / scale;
                lowPower = percent < 30;
                if (lowPower) {
                    // The toast shows on every battery update received while the level stays below
                    // 30 percent.
                    ToastUtils.showToast(R.string.tip_is_low_power);
                }
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int status = intent.getIntExtra("status", -1);
                // ACTION_BATTERY_CHANGED carries the status, and comes again when a charger is
                // plugged in or out.
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
            }
            // Downloads are touched only when the low-power setting is on, the battery is low, it
            // is not charging and AppSettings.isSynced is true.
            if (AppSettings.getSyncFlag(context,
                    "SynLowPowerFlag")
                    && lowPower && !charging && AppSettings.isSynced(context)) {
                // With SyncWifi set, downloads are paused while on low battery.
                if (AppSettings.getSyncFlag(context,
                        "SyncWifi")) {
                    if (GKApplication.getInstance().hasDownloadTasks()) {
                        GKApplication.getInstance().pauseDownloadTasks();
                    }
                } else if ((DateUtil.isWifiConnected(context) || !AppSettings
                        .getSyncFlag(context,
                                "SyncWifi"))
                        && GKApplication.getInstance().hasDownloadTasks()) {
                    // Reached only when SyncWifi is off, which makes the condition true whatever
                    // the Wi-Fi state; downloads resume whenever there are tasks.
                    GKApplication.getInstance().resumeDownloadTasks();
                }
            }

        }
    };

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (handler == null) return;
        if (syncThread == null) return;
        // The 500 ms delay and removing any pending message 2 turn quick visibility changes into a
        // single wake-up.
        if (visible && paused) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 500);
        }
    }
}
