/*
 * Restarts an update download from the failed-download notification, using the UpdateInfo that the
 * notification put in the intent.
 */
package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.notification.NotificationHelper;

/**
 * "Download again" on the failed update notification.
 */
public class ApkUpdateFailedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancelDownloadNotification();
        // Without this extra there is nothing to download, and the tap only clears the
        // notification.
        UpdateInfo info = intent.getParcelableExtra("extra_apk_update_version_data");
        if (info != null) {
            // The download outlives this receiver, so it gets the application context.
            CloudHelper.downloadApk(context.getApplicationContext(), info);
        }
    }
}
