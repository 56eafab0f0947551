/*
 * Static wrappers that show the app's refusal and no-network dialogs or close a loading dialog;
 * each pair of tip methods shows the same dialog, so either name gives the same result.
 */
package com.velvovik.cloud.helper;

import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.library.util.ToastUtils;

/**
 * Tips shown when a file action is refused or the network is down.
 */
public class NetTipHelper {

    public static void showTip(String action) {
        AppDialogs.showNoRightTo(action);
    }

    public static void showNoPermissionTip(String action) {
        AppDialogs.showNoRightTo(action);
    }

    public static void showNetworkUnavailable() {
        AppDialogs.showNetUnavailable();
    }

    public static void showNetworkUnavailableTip() {
        AppDialogs.showNetUnavailable();
    }

    /**
     * Closes the loading dialog a screen left open.
     */
    public static void dismiss() {
        ToastUtils.dismissLoadingDialog(null);
    }
}
