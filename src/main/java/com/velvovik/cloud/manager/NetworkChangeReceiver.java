/*
 * Reacts to connectivity broadcasts only when NetworkManager reports that the kind of connection
 * changed, so repeated broadcasts for the same network do nothing.
 */
package com.velvovik.cloud.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.library.util.Logger;

/**
 * On a change of connection, asks DownloadService to queue the waiting downloads again and lets
 * DownloadNetworkHelper handle a switch to mobile data.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetworkManager.getInstance().update(context)) {
            return;
        }
        Logger.d("NetworkChangeReceiver", "network type: " + NetworkManager.getInstance().getNetworkType());
        // Losing the connection only records TYPE_NONE. Only a change to a connected network sends
        // the app broadcast and calls DownloadNetworkHelper.
        if (NetworkManager.getInstance().isConnected()) {
            context.sendBroadcast(new Intent("com.velvovik.cloud.action_net"));
            DownloadNetworkHelper.getInstance().handleNetworkChange(context);
        }
    }
}
