package com.velvovik.cloud.util;

import com.velvovik.cloud.account.CloudApi;

/**
 * The signed-in member.
 */
public class UserSession {
    private static final UserSession instance = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    public int getMemberId() {
        return CloudApi.getInstance().getMemberId();
    }
}
