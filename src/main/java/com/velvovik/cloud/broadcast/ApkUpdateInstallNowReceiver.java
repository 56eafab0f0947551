/*
 * Starts the system installer for a downloaded update. The file name comes from the intent, and
 * the folder and URI kind depend on the Android version. A missing file or a missing installer is
 * only logged.
 */
package com.velvovik.cloud.broadcast;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.library.util.Logger;

import java.io.File;

/**
 * "Install" on the downloaded update notification: opens the package installer on the file that
 * CloudHelper.downloadApk saved.
 */
public class ApkUpdateInstallNowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancelDownloadNotification();
        String fileName = intent.getStringExtra("extra_apk_update_success_file_name");
        // No file name in the intent means nothing to install, and the notification is already
        // gone.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        File apkFile;
        Uri uri;
        // From Android N, a file URI handed to another app throws. So the file is read from the
        // app's apk folder through a content URI, while older versions use a plain file URI into
        // the download folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkFile = new File(new File(context.getFilesDir(), "apk"), fileName);
            uri = FileTypeUtils.getUriForFile(apkFile);
        } else {
            apkFile = new File(AppSettings.downloadDir, fileName);
            uri = Uri.fromFile(apkFile);
        }
        if (!apkFile.exists()) {
            Logger.e("ApkUpdateInstallNowReceiver", "apk missing: " + apkFile.getPath());
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // A new task is required to start an activity from a receiver's context, and the read
        // grant lets the installer open the content URI.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(installIntent);
        } catch (ActivityNotFoundException e) {
            Logger.e("ApkUpdateInstallNowReceiver", "install: " + e.getMessage());
        }
    }
}
