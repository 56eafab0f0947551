/*
 * Sets up the Android application process and reacts when the app moves between foreground and
 * background. onCreate stores the singleton, registers receivers for app events, storage removal,
 * connectivity and update broadcasts, and then creates the account, network, upload and download
 * queues, crash reporting and the SQLCipher libraries. onBackground posts delayed messages to a
 * main-thread handler that, if the app is still in the background, sets a lock flag or a refresh
 * flag. onForeground reads those flags to show a password or pattern screen and to repeat the
 * update check, and it checks whether a file opened elsewhere was modified. Static helpers stop
 * the services and close the databases, and the remaining instance methods forward to the two task
 * queues.
 */
package com.velvovik.cloud;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.velvovik.cloud.activitys.ApkUpdateDialogActivity;
import com.velvovik.cloud.activitys.FileDownloadNetworkChangeDialogActivity;
import com.velvovik.cloud.activitys.FileModifyActivity;
import com.velvovik.cloud.activitys.LockPatternActivity;
import com.velvovik.cloud.activitys.PassActivity;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.helper.UpdateChecker;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.NetworkChangeReceiver;
import com.velvovik.cloud.manager.NetworkManager;
import com.velvovik.cloud.manager.SyncCache;
import com.velvovik.cloud.manager.TaskQueue;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.services.ChatService;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.services.DownloadService;
import com.velvovik.cloud.services.SyncService;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class GKApplication extends AppUtils {
    private long startTime;
    private TaskQueue uploadQueue;
    private TaskQueue downloadQueue;

    /**
     * Returns the handler bound to the main looper; message codes 1, 2, 5 and 6 are handled below.
     */
    public Handler getHandler() {
        return mainHandler;
    }

    /**
     * Null means no URIs are held; the pending and shared accessors below read and write this same
     * field.
     */
    private ArrayList<Uri> pendingUris = null;
    /**
     * Cleared after the first foreground's update check, and set again by message 5, so the check
     * runs again after the app has stayed in the background for 3 seconds.
     */
    private boolean firstLaunch = true;

    private final MainHandler mainHandler = new MainHandler(this);

    /**
     * Holds the application weakly, so delayed messages queued on the main looper do not keep it
     * alive; a message that arrives after it is collected is dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<GKApplication> appRef;

        public MainHandler(GKApplication application) {
            super(Looper.getMainLooper());
            appRef = new WeakReference<>(application);
        }

        @Override
        public void handleMessage(Message message) {
            GKApplication application = appRef.get();
            if (application == null) {
                return;
            }
            switch (message.what) {
                // Shows obj as toast text, so obj must be non-null.
                case 2:
                    ToastUtils.showToast(message.obj.toString());
                    break;
                // Runs 1 second after the app goes to the background. If the user has returned by
                // then nothing happens; otherwise the lock status is set for the next
                // onForeground.
                case 1:
                    if (!application.isForeground()) {
                        Logger.log("GKApplication", "lock");
                        AppSettings.setPasswordLockStatus(GKApplication.getInstance(), true);
                    }
                    break;
                // Runs 3 seconds after the app goes to the background. If the app is still there,
                // it flags a list refresh on wake-up and re-arms the update check.
                case 5:
                    if (!application.isForeground()) {
                        AppSettings.setListRefreshWhenWakeUp(GKApplication.getInstance(), true);
                        application.firstLaunch=true;
                    }
                    break;
                // obj must be a non-null Long, because the cast unboxes it. In the background a
                // notification is shown; in the foreground a dialog activity starts with NEW_TASK,
                // which an application context needs to start an activity.
                case 6:
                    long cacheSize = (long) message.obj;
                    if (!application.isForeground()) {
                        NotificationHelper.getInstance().showFileCacheNetworkNotification(cacheSize);
                    } else {
                        Intent intent = new Intent(application, FileDownloadNetworkChangeDialogActivity.class);
                        intent.putExtra("file_cache_size", cacheSize);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        application.startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the inherited instance field, which is null until onCreate assigns it.
     */
    public static GKApplication getInstance() {
        return (GKApplication) instance;
    }

    @Override
    public void onBackground() {
        super.onBackground();
        // Removing message 1 first leaves a single pending lock message when the app is
        // backgrounded repeatedly. Either a password or a pattern lock schedules it.
        if (AppSettings.hasPasswordLockWords(GKApplication.getInstance())) {
            getHandler().removeMessages(1);
            getHandler().sendEmptyMessageDelayed(1, 1000);
        }
        else if(AppSettings.isLockPattern(GKApplication.getInstance())){
            getHandler().removeMessages(1);
            getHandler().sendEmptyMessageDelayed(1, 1000);
        }
        // Sent on every background, whether or not a lock is set.
        getHandler().sendEmptyMessageDelayed(5, 3000);
    }

    @Override
    public void onForeground() {
        super.onForeground();
        // At most one update check per arming of firstLaunch.
        if (firstLaunch) {
            new UpdateChecker().checkUpdate(false);
            firstLaunch = false;
        }

        // Clearing the lock status after starting the screen stops the next foreground from
        // showing it again.
        if (AppSettings.hasPasswordLockWords(GKApplication.this) && AppSettings.isPasswordLockStatus(GKApplication.this)) {
            Logger.log("GKApplication", "lock action");
            Intent intent = new Intent(this, PassActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppSettings.setPasswordLockStatus(GKApplication.this, false);
        }

        // The password block above has already cleared the status, so the pattern screen opens
        // only when no password lock words are set.
        if (AppSettings.isLockPattern(GKApplication.this) && AppSettings.isPasswordLockStatus(GKApplication.this)) {
            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("lock_pattern_no_title", true);
            startActivity(intent);
            AppSettings.setPasswordLockStatus(GKApplication.this, false);
        }

        if (AppSettings.isOutsideOpened(this)) {
            File file = new File(AppSettings.getFilePath(this));
            if (file.exists()) {
                // A file time later than the stored modify time means the file changed. The flag
                // stays set on that branch, and is cleared when the file is unchanged or gone.
                if (AppSettings.getModifyTime(this) < file.lastModified()) {
                    //修改了 跳到修改文件界面
                    Intent intent = new Intent(this, FileModifyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("filemodify_uri", Uri.fromFile(new File(AppSettings.getFilePath(this))));
                    startActivity(intent);
                } else {
                    AppSettings.setOutsideOpened(this, false);
                }
            } else {
                AppSettings.setOutsideOpened(this, false);
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * The filter also delivers unmount and eject broadcasts, but only removal and bad removal are
     * acted on here.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
                GKApplication.onSdCardRemoved(intent.getData().getPath());
                Logger.log("GKApplication", "onReceiver action is:" + Intent.ACTION_MEDIA_REMOVED);
            }
        }
    };

    @Override
    public void onCreate() {
        Logger.log("GKApplication", "onCreate");
        super.onCreate();
        // Set right after super.onCreate so that getInstance works for every step below.
        instance = this;

        pendingUris = null;

        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(BroadcastActions.APP_EVENT);
        appFilter.addAction(BroadcastActions.AUTH_ACTION);
        registerReceiver(new AppBroadcastReceiver(), appFilter);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI, and a filter that declares no data scheme would not
        // match them.
        mediaFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        registerReceiver(mediaReceiver, mediaFilter);

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new NetworkChangeReceiver(), networkFilter);

        IntentFilter apkReceiver = new IntentFilter();
        apkReceiver.addAction(BroadcastActions.APK_UPDATE);
        registerReceiver(apkUpdateReceiver, apkReceiver);

        AccountHelper.initAccount(this);

        NetworkManager.getInstance().init();

        uploadQueue = new TaskQueue();
        downloadQueue = new TaskQueue();

        // Enables location, crash log, console log and user-step tracking, plus a screenshot on
        // crash.
        initBugtags(false, "YOUR_BUGTAGS_APP_KEY", new BugtagsOptions.Builder().
                trackingLocation(true).
                        trackingCrashLog(true).
                        trackingConsoleLog(true).
                        trackingUserSteps(true).
                        crashWithScreenshot(true).
                        build());
        Bugtags.setUserData("env", "publish");
        // The SQLCipher native libraries must be loaded before its SQLiteDatabase can open a
        // database.
        SQLiteDatabase.loadLibs(this);
    }

    public void clearPendingUris() {
        pendingUris = null;
    }

    public ArrayList<Uri> getPendingUris() {
        return pendingUris;
    }

    public void setPendingUris(ArrayList<Uri> pendingUris) {
        this.pendingUris = pendingUris;
    }

    public ArrayList<Uri> getSharedUris() {
        return pendingUris;
    }

    public void clearSharedUris() {
        pendingUris = null;
    }

    /**
     * The home screen started the background services, so they stop with it.
     */
    public static void onMainViewDestroyed() {
        stopBackgroundServices();
    }

    BroadcastReceiver apkUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing update extra is ignored. A forced update opens a dialog activity in a new
            // task, and any other update only posts a notification.
            if (intent.getAction().equals(BroadcastActions.APK_UPDATE)) {
                UpdateInfo info = intent.getParcelableExtra("extra_apk_update_version_data");
                if (info == null) {
                    return;
                }
                if (info.isForceUpdate()) {
                    Intent intent1 = new Intent(GKApplication.this, ApkUpdateDialogActivity.class);
                    intent1.putExtra("extra_apk_update_version_data", info);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GKApplication.this.startActivity(intent1);
                } else {
                    NotificationHelper.getInstance().showApkUpdate(info);
                }
            }
        }
    };


    /**
     * Shows the toast only when the removed path exactly equals the primary external storage path.
     */
    private static void onSdCardRemoved(String path) {
        if (path.equals(Environment.getExternalStorageDirectory().toString())) {
            ToastUtils.showToast(R.string.tip_sdcard_was_removed);
        }
    }

    /**
     * Stops the same services, databases and cache as stopBackgroundServices, plus the chat
     * service, and then calls System.exit 10 ms later. The Handler binds to the calling thread's
     * Looper, so the caller needs one, and the result reports whether the exit was queued; it is
     * false when no instance exists.
     */
    public static boolean exitApp() {
        boolean success = false;
        if (getInstance() != null) {
            NotificationHelper.getInstance().clearAll();
            Intent downloadService = new Intent();
            downloadService.setClass(getInstance(), DownloadService.class);
            getInstance().stopService(downloadService);

            Intent syncService = new Intent();
            syncService.setClass(getInstance(), SyncService.class);
            getInstance().stopService(syncService);

            Intent compareService = new Intent();
            compareService.setClass(getInstance(), CompareService.class);
            getInstance().stopService(compareService);

            Intent chatService = new Intent();
            chatService.setClass(getInstance(), ChatService.class);
            getInstance().stopService(chatService);

            DataBaseHelper.closeAll();
            DatabaseHelper.close();

            SyncCache.clearInstances();

            success = new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 10);
        }
        return success;
    }

    /**
     * Synchronized on the class, so concurrent callers run the shutdown one at a time. Returns
     * false only when no instance exists.
     */
    public synchronized static boolean stopBackgroundServices() {
        boolean stopSuccess = false;
        if (getInstance() != null) {
            NotificationHelper.getInstance().clearAll();
            Intent downloadService = new Intent();
            downloadService.setClass(getInstance(), DownloadService.class);
            getInstance().stopService(downloadService);

            Intent syncService = new Intent();
            syncService.setClass(getInstance(), SyncService.class);
            getInstance().stopService(syncService);

            Intent compareService = new Intent();
            compareService.setClass(getInstance(), CompareService.class);
            getInstance().stopService(compareService);

            DataBaseHelper.closeAll();
            DatabaseHelper.close();

            SyncCache.clearInstances();

            stopSuccess = true;
        }
        return stopSuccess;
    }

    /**
     * Returns true once a stop has been requested, and false when no instance exists.
     */
    public static boolean stopChatService() {
        boolean stopSuccess = false;
        if (getInstance() != null) {
            Intent chatService = new Intent();
            chatService.setClass(getInstance(), ChatService.class);
            getInstance().stopService(chatService);
            stopSuccess = true;
        }
        return stopSuccess;
    }

    public TaskQueue getUploadQueue() {
        return uploadQueue;
    }

    public TaskQueue getDownloadQueue() {
        return downloadQueue;
    }

    /**
     * The queues are created in onCreate, so these methods need it to have run.
     */
    public void cancelAllTasks() {
        uploadQueue.cancelAll();
        downloadQueue.cancelAll();
    }

    public void cancelUploadTasks() {
        uploadQueue.cancelAll();
    }

    public void pauseUploadTasks() {
        uploadQueue.pauseAll();
    }

    public void pauseAllTasks() {
        uploadQueue.pauseAll();
        downloadQueue.pauseAll();
    }

    public void pauseTasks() {
        pauseAllTasks();
    }

    public void resumeTasks() {
        uploadQueue.resume();
        downloadQueue.resume();
    }

    /**
     * Calls the queue's pause(), whereas pauseAllTasks calls pauseAll().
     */
    public void pauseDownloadTasks() {
        downloadQueue.pause();
    }

    public void resumeDownloadTasks() {
        downloadQueue.resume();
    }

    /**
     * Checks pending tasks, whereas hasActiveTasks and hasUploadTasks check running ones.
     */
    public boolean hasDownloadTasks() {
        return downloadQueue.hasPendingTasks();
    }

    public boolean hasActiveTasks() {
        return uploadQueue.hasRunningTasks() || downloadQueue.hasRunningTasks();
    }

    public boolean hasUploadTasks() {
        return uploadQueue.hasRunningTasks();
    }
}
