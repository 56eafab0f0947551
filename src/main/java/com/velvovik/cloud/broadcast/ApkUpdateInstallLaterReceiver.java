/*
 * Handles the later action on a finished update download by clearing the notification; nothing
 * here touches the downloaded file.
 */
package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.cloud.notification.NotificationHelper;

/**
 * "Later" on the downloaded update notification: only removes the notification.
 */
public class ApkUpdateInstallLaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancelDownloadNotification();
    }
}
