/*
 * Stateless singleton that forwards the member edit screen's member reads and updates to CloudApi.
 */
package com.velvovik.cloud.net;

import android.os.AsyncTask;

import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.HttpEngine;

/**
 * Contact member requests of the member edit screen.
 */
public class CloudHttpEngine {
    private static final CloudHttpEngine instance = new CloudHttpEngine();

    private CloudHttpEngine() {
    }

    public static CloudHttpEngine getInstance() {
        return instance;
    }

    /**
     * Blocking.
     */
    public MemberData getMemberInfo(int entId, int memberId) {
        // Blocks until CloudApi.fetchMemberInfo returns, so call it off the main thread; the
        // result is handed back unchanged.
        return CloudApi.getInstance().fetchMemberInfo(entId, memberId);
    }

    /**
     * Returns the AsyncTask that CloudApi.updateContactMember gives back, with every argument
     * passed through untouched. The outcome arrives through callback.
     */
    public AsyncTask updateMember(int entId, String memberIds, String groupIds, int enablePublishNotice,
                                  int enableCreateOrg, String mobile, HttpEngine.ResponseCallback callback) {
        return CloudApi.getInstance().updateContactMember(entId, memberIds, groupIds, enablePublishNotice,
                enableCreateOrg, mobile, callback);
    }
}
