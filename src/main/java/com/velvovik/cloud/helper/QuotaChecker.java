/*
 * A single shared checker that blocks an action once the device count reported in OauthData
 * reaches the limit.
 */
package com.velvovik.cloud.helper;

import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.OauthData;

/**
 *
 * Preprocess certain action in case that not allowed.
 */
public class QuotaChecker {

    private QuotaChecker() {

    }

    /**
     *
     * @return single instance of this class
     */
    public static QuotaChecker getInstance() {
        return QuotaChecker.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final QuotaChecker INSTANCE = new QuotaChecker();
    }

    /**
     *
     * @param oauthData oauth data
     * @return true if its device count is below limit.
     */
    public boolean isWithinLimit(OauthData oauthData) {
        // Counts of 3 or more fail. A count of 2 returns true; a count of 3 sends CloudHelper's
        // broadcast and returns false, so callers only need to stop when the result is false.
        if (oauthData.getDeviceCount() >= 3) {
            CloudHelper.sendBroadcastAction();
            return false;
        } else {
            return true;
        }
    }
}
