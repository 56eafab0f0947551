/*
 * Checks the server for a newer app version and reports the outcome as an APK_UPDATE broadcast or
 * through an UpdateCallback. The checking flag allows only one request at a time, and the time
 * stored in GKApplication throttles checks that are not forced. onResponse reports 1 when the
 * network was unavailable, 2 for a 304 reply and 3 for any other failure. On a 200 reply it
 * broadcasts the UpdateInfo without calling the callback.
 */
package com.velvovik.cloud.helper;

import android.content.Intent;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.UpdateInfo;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.DateUtil;

public class UpdateChecker implements HttpEngine.ResponseCallback {

    private UpdateCallback callback;
    private boolean checking;
    private boolean forceCheck;

    public interface UpdateCallback {
        void onResult(int type);
    }

    /**
     *
     * @param cb callback
     * @param isForceCheck whether the found update is marked as forced
     */
    public void startCheck(UpdateCallback cb, boolean isForceCheck) {
        // forceCheck is assigned after checkUpdate sends the request; it is read only in
        // broadcastUpdate, which runs from onResponse.
        callback = cb;
        checkUpdate(true);
        forceCheck = isForceCheck;
    }

    /**
     *
     * @param ignoreMinInterval whether ignore time limit
     */
    public void checkUpdate(boolean ignoreMinInterval) {
        // A call made while a request is outstanding is dropped. startCheck has already replaced
        // the callback, so the outstanding reply goes to the newest callback.
        if(checking) {
            return;
        }
        long currentTime = CloudHelper.getCurrentTime();
        long lastCheckTime = GKApplication.getInstance().getStartTime();
        // Without ignoreMinInterval, a check runs only when the current time is at least 30 past
        // the stored time; a stored time of 100 allows a check at 130 but not at 129. The stored
        // time changes only when a request is actually sent.
        if(ignoreMinInterval || (currentTime - lastCheckTime >= 30L)) {
            checking = true;
            CloudApi.getInstance().checkUpdateAsync(DateUtil.getVersionName(GKApplication.getInstance()), this);
            GKApplication.getInstance().setStartTime(currentTime);
        }
    }

    @Override
    public void onResponse(int requestCode, Object response, int callBackStatus) {
        // Cleared first, so a new check can start even from inside the callback.
        checking = false;
        if(callBackStatus == 1) {
            if(callback!=null) {
                callback.onResult(1);
            }
        } else {
            if (requestCode == 206 && response != null) { // update
                UpdateInfo upgradeInfo = (UpdateInfo) response;
                if(upgradeInfo.getCode() == 200) {
                    broadcastUpdate(upgradeInfo);
                    return;
                }else if(upgradeInfo.getCode() == 304) {
                    notifyCallback(2);
                    return;
                }
            }
            notifyCallback(3);
        }
    }

    private void notifyCallback(int type) {
        if(callback!=null) {
            callback.onResult(type);
        }
    }

    private void broadcastUpdate(UpdateInfo upgradeInfo) {
        Intent intent = new Intent(BroadcastActions.APK_UPDATE);
        intent.putExtra("extra_apk_update_version_data", upgradeInfo);
        // Marks the update as forced according to the flag given to startCheck.
        upgradeInfo.setForceUpdate(forceCheck);
        GKApplication.getInstance().sendBroadcast(intent);
    }

}
