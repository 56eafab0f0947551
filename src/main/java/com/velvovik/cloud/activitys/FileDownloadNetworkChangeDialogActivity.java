package com.velvovik.cloud.activitys;

import android.os.Bundle;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.manager.DownloadNetworkHelper;
import com.velvovik.library.activitys.BaseActivity;

/**
 * Asked when the connection switched to mobile data while more than 5 MiB
 * ("file_cache_size") were still downloading. Downloads wait until the user chooses: stop them,
 * go on for today without asking again, or go on this time.
 */
public class FileDownloadNetworkChangeDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long cacheSize = getIntent().getLongExtra("file_cache_size", 0);

        GKApplication.getInstance().pauseDownloadTasks();
        DownloadNetworkHelper.getInstance().showNetworkTipDialog(this, cacheSize, new DownloadNetworkHelper.ChoiceCallback() {
            @Override
            public void onChoice(int net_choice) {
                // Same choices as DownloadNetworkHelper.checkDownloadAllowed: 0 stops, 1 allows
                // mobile data for the rest of the day, 2 allows it this time.
                switch (net_choice) {
                    case 1:
                        AppSettings.setNotRemindDate(GKApplication.getInstance(), CloudHelper.getTodayKey());
                        GKApplication.getInstance().resumeDownloadTasks();
                        break;
                    case 2:
                        GKApplication.getInstance().resumeDownloadTasks();
                        break;
                    default:
                        break;
                }
                finish();
            }
        });
    }
}
