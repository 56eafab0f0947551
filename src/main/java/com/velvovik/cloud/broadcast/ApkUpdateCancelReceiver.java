/*
 * Handles the cancel action of the update download notification: it stops the running download
 * through CloudApi, then removes the notification, and reads nothing from the intent.
 */
package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.notification.NotificationHelper;

/**
 * "Cancel" on the update download notification: stops the download and removes the notification.
 */
public class ApkUpdateCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudApi.getInstance().cancelDownload();
        NotificationHelper.cancelDownloadNotification();
    }
}
