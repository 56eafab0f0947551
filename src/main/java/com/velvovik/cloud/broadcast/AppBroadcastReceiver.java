/*
 * Routes each intent by action with early returns, so the three actions checked first never reach
 * the hooks. Subclasses override onNetworkChange, handleIntent and onBroadcast, all of which do
 * nothing here. Registration decides which actions arrive at all.
 */
package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvovik.cloud.activitys.UserDeviceManageActivity;
import com.velvovik.cloud.manager.BroadcastActions;

/**
 * Receiver of the app's own broadcasts. A connectivity change goes to onNetworkChange; any other
 * action goes to handleIntent and then onBroadcast. A successful auth result is passed on as the
 * main-view init broadcast, which the home screen waits for. The app event, which QuotaChecker
 * sends when a sign-in reports the device limit, opens the device screen.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onNetworkChange(intent);
            return;
        }
        if (BroadcastActions.AUTH_ACTION.equals(action)) {
            // A failed auth, or a missing flag, sends nothing.
            if (intent.getBooleanExtra("auth_success", false)) {
                context.sendBroadcast(new Intent(BroadcastActions.ACTION_MAIN_VIEW_INIT));
            }
            return;
        }
        if (BroadcastActions.APP_EVENT.equals(action)) {
            Intent devices = new Intent(context, UserDeviceManageActivity.class);
            // A receiver context has no task of its own, so the activity needs a new task.
            devices.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(devices);
            return;
        }
        // handleIntent always runs before onBroadcast for the same intent.
        handleIntent(intent);
        onBroadcast(intent);
    }

    public void onNetworkChange(Intent intent) {
    }

    public void handleIntent(Intent intent) {
    }

    public void onBroadcast(Intent intent) {
    }
}
