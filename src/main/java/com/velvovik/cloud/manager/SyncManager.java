package com.velvovik.cloud.manager;

import com.velvovik.cloud.AppSettings;
import com.velvovik.library.AppUtils;
import com.velvovik.library.util.Logger;

/**
 * One round of background sync: the files waiting in the libraries' upload lists are handed to the
 * upload queue (FileDatabaseManager decides which of them may go over the current network).
 */
public class SyncManager {

    public static void runSync() {
        if (!AppSettings.hasAccount(AppUtils.getContext())) {
            return;
        }
        try {
            FileDatabaseManager.getInstance().addUploadingFiles();
        } catch (Exception e) {
            Logger.e("SyncManager", "runSync: " + e.getMessage());
        }
    }
}
