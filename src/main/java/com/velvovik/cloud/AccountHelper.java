package com.velvovik.cloud;

import android.content.Context;

import com.velvovik.cloud.account.CloudApi;

/**
 * Loads the server values at start and again after the custom server was changed.
 */
public class AccountHelper {

    public static void initAccount(Context context) {
        AppSettings.loadServerSettings(context);
    }

    /**
     * The API object keeps the base URL it was built with, so it is dropped after the values
     * change.
     */
    public static void refreshAccount(Context context) {
        AppSettings.loadServerSettings(context);
        CloudApi.resetApi();
    }
}
