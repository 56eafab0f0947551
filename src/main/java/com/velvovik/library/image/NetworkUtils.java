/*
 * Static network check that reads the active connection through the application-wide context from
 * AppUtils.
 */
package com.velvovik.library.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvovik.library.AppUtils;

public class NetworkUtils {

    /**
     * Whether the active network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        Context context = AppUtils.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing context or connectivity service yields false rather than throwing, and so does
        // a connected mobile network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
