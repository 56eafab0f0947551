/*
 * Hosts the new-version dialog for the update passed in the intent. When the user confirms, the
 * expected APK file is located. If a file of exactly the advertised size is already there, its
 * download-succeeded notification is shown again; otherwise a download starts through CloudHelper.
 * The activity finishes after either choice, and the back button also finishes it.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.library.dialog.AlertDialogBuilder;

import java.io.File;

public class ApkUpdateDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apkupdate);
        final UpdateInfo updateInfo = getIntent().getParcelableExtra("extra_apk_update_version_data");
        // With no update data in the intent, no dialog is shown.
        if (updateInfo != null) {
            AppDialogs.showNewVersionDialog(ApkUpdateDialogActivity.this, new AlertDialogBuilder.OnDialogClickListener() {

                @Override
                public void onClick(DialogInterface dialog) {
                    // The path depends on the API level: 24 and above use the apk folder under
                    // internal files, and older versions use AppSettings.APK_DOWNLOAD_DIR. Both
                    // take the file name from the update data.
                    File apkFile;

                    //API 24 及以上使用应用内部存储下的 apk 目录
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        File apkFileDir = new File(GKApplication.getInstance().getFilesDir(), "apk");
                        apkFile = new File(apkFileDir, updateInfo.getFilename());
                    } else {
                        String apkSavePath = AppSettings.APK_DOWNLOAD_DIR + "/" + updateInfo.getFilename();
                        apkFile = new File(apkSavePath);
                    }

                    // A partial or stale file whose length differs from getFilesize(), for example
                    // 3 MB of a 10 MB package, is downloaded again rather than offered for
                    // install.
                    if (apkFile.exists() && apkFile.length() == updateInfo.getFilesize()) {

                        NotificationHelper.getInstance().showDownloadSucceeded(updateInfo);

                    } else {

                        AppDialogs.showToast(R.string.tip_is_downloading);
                        CloudHelper.downloadApk(ApkUpdateDialogActivity.this, updateInfo);
                    }
                    // Finishes on both branches, so no empty activity remains after the dialog
                    // closes.
                    finish();
                }
            }, updateInfo);
        }


    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
