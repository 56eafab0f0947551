/*
 * Gate for storage access. callback.onGranted runs at once when the device needs no runtime
 * storage grant or the grant is present; otherwise this class never calls it.
 */
package com.velvovik.cloud.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velvovik.library.callback.PermissionCallback;
import com.velvovik.library.util.DateUtil;

/**
 * Runs a file action once the app may use the device storage. Where storage needs a runtime
 * grant (Android 6 to 9) and the grant is missing, it is asked for and the action is not run;
 * the person starts it again after granting.
 */
public class PermissionHelper {
    /**
     * Request code passed with the storage permissions to DateUtil.checkPermission.
     */
    public static final int REQUEST_STORAGE = 1221;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final PermissionHelper INSTANCE = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    public void checkPermission(Context context, PermissionCallback callback) {
        // Below API 23 there are no runtime grants, and from API 29 this check is skipped, so in
        // both cases the action runs without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callback.onGranted();
            return;
        }
        if (context instanceof Activity) {
            // onGranted runs only when DateUtil.checkPermission returns true; on false nothing is
            // kept for later.
            if (DateUtil.checkPermission((Activity) context, STORAGE_PERMISSIONS, REQUEST_STORAGE)) {
                callback.onGranted();
            }
        } else if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Without an activity nothing is asked for. Only WRITE_EXTERNAL_STORAGE is checked,
            // and a missing grant silently drops the action.
            callback.onGranted();
        }
    }
}
