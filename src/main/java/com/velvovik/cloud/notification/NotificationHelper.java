/*
 * Posts and cancels Android status-bar notifications for chat dialogs, the new-version prompt, APK
 * download progress, failure and success, and a file-cache network warning. A lazily created
 * singleton bound to the application context holds the NotificationManager. registerDialog stores
 * one pending dialog and picks its slot id; showPending later builds and posts it, then clears it.
 * The new-version prompt and all download notifications share id -1, so each replaces the previous
 * one, while the cache warning uses -8 and can be removed on its own.
 */
package com.velvovik.cloud.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ApkUpdateDialogActivity;
import com.velvovik.cloud.activitys.FileDownloadNetworkChangeDialogActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.broadcast.ApkUpdateCancelReceiver;
import com.velvovik.cloud.broadcast.ApkUpdateFailedReceiver;
import com.velvovik.cloud.broadcast.ApkUpdateInstallLaterReceiver;
import com.velvovik.cloud.broadcast.ApkUpdateInstallNowReceiver;
import com.velvovik.cloud.data.NotificationData;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 通知栏管理辅助类
 */
public class NotificationHelper
{
    /**
     * Set on the first getInstance call; the static cancel methods test it for null, so they do
     * nothing before the singleton exists.
     */
    static NotificationHelper instance = null;
    Context context;
    private NotificationManager notificationManager;
    /**
     * Filled only by registerDialog with keys from notifyIdFor, so it holds at most four entries,
     * one per dialog kind; a newer registration of the same kind replaces the old value.
     */
    HashMap<Long, Notification> notificationsById;
    ArrayList<Long> pendingIds;

    private NotificationCompat.Builder apkUpdateBuilder;
    private NotificationCompat.Builder networkBuilder;
    /**
     * Created by the first showDownloadProgress call and reused afterwards, so the title and
     * cancel action from that first call stay on later progress updates.
     */
    private NotificationCompat.Builder downloadBuilder;
    private NotificationCompat.Builder updateFailedBuilder;
    
    /**
     * Zero-length array used only as a monitor guarding notificationsById and the registration
     * fields in registerDialog.
     */
    final byte[] lock = new byte[0];
    /**
     * Slot id of the last registered dialog; showDialogNotification uses it both as the
     * notification id and as the PendingIntent request code.
     */
    private long notifyId;
    /**
     * Set by registerDialog; showDialogNotification consumes it and sets it back to null, and
     * clearAll also drops it.
     */
    private NotificationData pendingDialog;

    int retryCount = 0;
    int totalCount = 0;

    /**
     * Receives the application context from getInstance, so the helper does not hold on to any
     * activity.
     */
    private NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationsById = new HashMap<Long, Notification>();
        pendingIds = new ArrayList<Long>();

        apkUpdateBuilder = new NotificationCompat.Builder(context);
        networkBuilder = new NotificationCompat.Builder(context);
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper(GKApplication.getInstance());
        }
        return instance;
    }

    /**
     * Posts the registered dialog, if any; a second call without a new registerDialog posts
     * nothing because the pending dialog is cleared after posting.
     */
    public void showPending() {
        showDialogNotification();
    }

    private void showDialogNotification() {
        if (pendingDialog != null) {
            Intent intent = new Intent();
            intent.setClass(context, MainViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("has_notify", true);
            intent.putExtra("dialogId", pendingDialog.getKey());

            // A key missing from the map yields 0 instead of a null that would fail on unboxing.
            HashMap<String, Integer> unreadCountHashMap = ChatDataBaseManager.getInstance().getAllUnreadCounts();
            int unreadCount = unreadCountHashMap.get(pendingDialog.getKey()) != null ? unreadCountHashMap.get(pendingDialog.getKey()) : 0;

            String title = "";
            String content = "";
            // For example, 3 unread messages fill the count format with 3 and the latest content;
            // 0 or 1 unread shows the content unchanged.
            if (unreadCount > 1) {
                title = pendingDialog.getTitle();
                content = String.format(context.getString(R.string.yk_notify_content_count), unreadCount, pendingDialog.getContent());
            } else {
                title = pendingDialog.getTitle();
                content = pendingDialog.getContent();
            }

            NotificationCompat.Builder dialogBuilder = new NotificationCompat.Builder(context);

            // Opaque ARGB colour for the notification LED, which blinks 400 ms on and 1200 ms off.
            final int color = 0xFF1F5EA1;

            // The slot id is used as the request code, so each slot keeps its own PendingIntent
            // with FLAG_UPDATE_CURRENT. A newer dialog of the same kind overwrites the "dialogId" extra.
            dialogBuilder.setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setContentText(content)
                    .setLights(color, 400, 1200)
                    .setContentIntent(PendingIntent.getActivity(context, (int) notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setTicker(title)
                    .setAutoCancel(true);

            dialogBuilder.setPriority(Notification.PRIORITY_LOW);

            // Posting under the slot id replaces the earlier notification of the same kind instead
            // of stacking a new one.
            notificationManager.notify((int) notifyId, dialogBuilder.build());
            pendingDialog = null;
        }
    }

    /**
     * The request code comes from uptime in milliseconds and FLAG_CANCEL_CURRENT is used, so each
     * call builds a new PendingIntent carrying this updateInfo. The notification goes to id -1 and
     * replaces any download notification.
     */
    public void showApkUpdate(UpdateInfo updateInfo){
        Intent intent = new Intent(context, ApkUpdateDialogActivity.class);
        intent.putExtra("extra_apk_update_version_data", updateInfo);
        int requestCode = (int) SystemClock.uptimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        String updateTitle = context.getResources().getString(R.string.app_name);
        String updateContent = context.getResources().getString(R.string.notification_new_version_text);
        mBuilder.setContentTitle(updateTitle)
                .setContentText(updateContent)
                .setTicker(updateTitle)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Full-screen intents are set only on API 21 and up; the false argument means the intent
        // is not marked high priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setFullScreenIntent(contentIntent, false);
        }

        notificationManager.notify(-1, mBuilder.build());
    }

    /**
     * Posts under id -8 so cancelCacheNotification can remove exactly this warning; the size
     * appears in the text after formatting with DateUtil.formatFileSize.
     */
    public void showFileCacheNetworkNotification(long cacheFileSize){
        Intent intent = new Intent(context, FileDownloadNetworkChangeDialogActivity.class);
        intent.putExtra("file_cache_size", cacheFileSize);
        int requestCode = (int) SystemClock.uptimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        String updateTitle = context.getResources().getString(R.string.app_name);
        String updateContent = context.getResources().getString(R.string.yk_library_file_multi_cache_network_tip, DateUtil.formatFileSize(context, cacheFileSize));
        mBuilder.setContentTitle(updateTitle)
                .setContentText(updateContent)
                .setTicker(updateTitle)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setFullScreenIntent(contentIntent, false);
        }

        notificationManager.notify(-8, mBuilder.build());
    }

    public static void cancelCacheNotification(){
        if(instance != null)
            instance.notificationManager.cancel(-8);
    }

    /**
     * Records the dialog and its slot without posting anything; only the last registration before
     * showPending is shown.
     */
    public void registerDialog(NotificationData pendingDialog) {
        synchronized (lock) {
            this.pendingDialog = pendingDialog;

            final Notification notification = new Notification();

            this.notifyId = notifyIdFor(pendingDialog);
            notificationsById.put(this.notifyId, notification);
        }
    }

    /**
     * Maps key prefixes to slot ids: "remind:" gives -3, "sys:" -4, "admin:" -6, and any other key
     * -5. For example, "sys:42" maps to -4, and all keys without one of these prefixes share -5,
     * so they replace one another.
     */
    private long notifyIdFor(NotificationData pendingDialog) {
        if(pendingDialog.getKey().startsWith("remind:")){
            return -3L;
        }else if(pendingDialog.getKey().startsWith("sys:")){
            return -4L;
        }else if(pendingDialog.getKey().startsWith("admin:")){
            return -6L;
        }
        return -5L;
    }

    /**
     * Drops the pending dialog, empties the slot map under the lock, then removes every
     * notification this app has posted.
     */
    public void clearAll() {
        pendingDialog = null;
        synchronized (lock) {
            notificationsById.clear();
        }
        notificationManager.cancelAll();
    }

    /**
     * The first call creates the builder and posts the title, the cancel action and text without a
     * progress bar. Later calls add a 0 to 100 bar; for example, progress 45 shows the bar at 45
     * and the text "45%". The notification is ongoing, so the user cannot swipe it away.
     */
    public void showDownloadProgress(String fileName, int progress){
        if(downloadBuilder == null){
            downloadBuilder = new NotificationCompat.Builder(context);
            String downloadTitle = String.format(context.getString(R.string.notification_title_format_download), fileName);

            // The cancel action sends a broadcast to ApkUpdateCancelReceiver; its request code is
            // fixed when the builder is first made.
            Intent apkUpdateCancelIntent = new Intent(context, ApkUpdateCancelReceiver.class);
            int updateCancelRequestCode = (int) SystemClock.uptimeMillis();
            PendingIntent apkUpdateCancelPendingIntent = PendingIntent.getBroadcast(context, updateCancelRequestCode, apkUpdateCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action downloadCancelAction = new NotificationCompat.Action.Builder(R.drawable.ic_download_action_cancel, context.getString(R.string.cancel), apkUpdateCancelPendingIntent).build();

            downloadBuilder.setContentTitle(downloadTitle)
                    .setContentText(progress + "%")
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setOngoing(true)
                    .setTicker(downloadTitle)
                    .addAction(downloadCancelAction);

            notificationManager.notify(-1, downloadBuilder.build());
        }else{
            downloadBuilder.setProgress(100, progress, false);
            downloadBuilder.setContentText(progress + "%");
            notificationManager.notify(-1, downloadBuilder.build());
        }
    }

    /**
     * Removes id -1, which also clears the new-version prompt or a failure or success
     * notification, because they all share that id.
     */
    public static void cancelDownloadNotification(){
        if(instance != null) {
            instance.notificationManager.cancel(-1);
        }
    }

    public void showDownloadFailed(UpdateInfo updateInfo){
        // Built anew and posted on every call, so the retry broadcast carries this updateInfo.
        updateFailedBuilder = new NotificationCompat.Builder(context);
        String downloadCancelTitle = context.getString(R.string.tip_downloading_new_apk_error);

        // The retry action sends ApkUpdateFailedReceiver a broadcast carrying the update info, so
        // the receiver knows which version to download again.
        Intent apkUpdateFailedIntent = new Intent(context, ApkUpdateFailedReceiver.class);
        apkUpdateFailedIntent.putExtra("extra_apk_update_version_data", updateInfo);
        int updateFailedRequestCode = (int) SystemClock.uptimeMillis();
        PendingIntent apkUpdateFailedPendingIntent = PendingIntent.getBroadcast(context, updateFailedRequestCode, apkUpdateFailedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action downloadCancelAction = new NotificationCompat.Action.Builder(R.drawable.ic_download_action_redownload
                , context.getString(R.string.notification_download_failed), apkUpdateFailedPendingIntent).build();

        // There is no content intent, and auto-cancel is off, so only the retry action or the
        // full-screen intent starts the retry.
        updateFailedBuilder.setContentTitle(downloadCancelTitle)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setTicker(downloadCancelTitle)
                .addAction(downloadCancelAction)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateFailedBuilder.setFullScreenIntent(apkUpdateFailedPendingIntent, false);
        }

        notificationManager.notify(-1, updateFailedBuilder.build());
    }

    /**
     * Does nothing when updateInfo is null.
     */
    public void showDownloadSucceeded(UpdateInfo updateInfo){
        if(updateInfo != null){
            Intent apkUpdateInstallNowIntent = new Intent(context, ApkUpdateInstallNowReceiver.class);
            apkUpdateInstallNowIntent.putExtra("extra_apk_update_success_file_name", updateInfo.getFilename());
            // Both request codes read uptime separately and can be equal within one millisecond.
            // The two intents still name different receivers, so they remain separate
            // PendingIntents.
            int updateInstallNowRequestCode = (int) SystemClock.uptimeMillis();
            PendingIntent apkUpdateInstallPendingIntent = PendingIntent.getBroadcast(context, updateInstallNowRequestCode, apkUpdateInstallNowIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Action apkUpdateInstallAction = new NotificationCompat.Action.Builder(R.drawable.ic_download_action_install, context.getString(R.string.notification_action_install), apkUpdateInstallPendingIntent).build();

            int updateInstallLaterRequestCode = (int) SystemClock.uptimeMillis();
            Intent apkUpdateInstallLaterIntent = new Intent(context, ApkUpdateInstallLaterReceiver.class);
            PendingIntent apkUpdateInstallLaterPendingIntent = PendingIntent.getBroadcast(context, updateInstallLaterRequestCode, apkUpdateInstallLaterIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Action apkUpdateInstallLaterAction = new NotificationCompat.Action.Builder(R.drawable.ic_download_action_install_later
                    , context.getString(R.string.notification_action_install_later), apkUpdateInstallLaterPendingIntent).build();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            String downloadSuccessTitle = context.getString(R.string.notification_download_succeed);
            String downloadSuccessText = context.getString(R.string.notification_download_succeed_text);
            // The notification is ongoing, so it cannot be swiped away. Tapping the body triggers
            // the same broadcast as the install action, and auto-cancel then removes the
            // notification.
            builder.setContentTitle(downloadSuccessTitle)
                    .setContentText(downloadSuccessText)
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setTicker(downloadSuccessTitle)
                    .addAction(apkUpdateInstallAction)
                    .addAction(apkUpdateInstallLaterAction)
                    .setOngoing(true)
                    .setContentIntent(apkUpdateInstallPendingIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	builder.setFullScreenIntent(apkUpdateInstallPendingIntent, false);
            }

            // Posting under id -1 replaces the progress or failure notification for this download.
            notificationManager.notify(-1, builder.build());
        }
    }

}
