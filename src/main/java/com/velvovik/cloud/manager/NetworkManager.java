/*
 * Process-wide holder of the last seen connection type. init seeds it from the application
 * context, and update replaces it and reports whether it differed. getNetworkType and isConnected
 * read the stored value without asking the system again.
 */
package com.velvovik.cloud.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvovik.library.AppUtils;

/**
 * Remembers the kind of the current connection, so that a connectivity broadcast which does not
 * change it can be told apart.
 */
public class NetworkManager {
    /**
     * Stored for every no-connection case readType finds, so isConnected is a plain comparison.
     */
    public static final int TYPE_NONE = -1;

    private static volatile NetworkManager instance;

    private int networkType = TYPE_NONE;

    private NetworkManager() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to other threads.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    public void init() {
        networkType = readType(AppUtils.getContext());
    }

    public int getNetworkType() {
        return networkType;
    }

    public boolean isConnected() {
        return networkType != TYPE_NONE;
    }

    /**
     * Reads the connection again; true when its kind changed since the last read.
     */
    public boolean update(Context context) {
        int type = readType(context);
        // Example: wifi then mobile gives true, and two broadcasts for the same wifi give true and
        // then false. Going offline gives true with TYPE_NONE stored.
        boolean changed = type != networkType;
        networkType = type;
        return changed;
    }

    private static int readType(Context context) {
        if (context == null) {
            return TYPE_NONE;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return TYPE_NONE;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // An active network that is not yet connected counts as none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // The ConnectivityManager type constant of the active network, such as TYPE_WIFI or
        // TYPE_MOBILE.
        return info.getType();
    }
}
