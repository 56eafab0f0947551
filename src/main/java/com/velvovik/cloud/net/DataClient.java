/*
 * Singleton that reads libraries and enterprise roles from MountDataBaseManager; it holds no state
 * of its own and only forwards the calls.
 */
package com.velvovik.cloud.net;

import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.MountDataBaseManager;

import java.util.ArrayList;

/**
 * Libraries and enterprise roles as stored on the device.
 */
public class DataClient {
    private static final DataClient instance = new DataClient();

    private DataClient() {
    }

    public static DataClient getInstance() {
        return instance;
    }

    public MountInfo2 getMountById(int mountId) {
        return MountDataBaseManager.getInstance().getMount(mountId);
    }

    /**
     * Same lookup as getMountById under another name.
     */
    public MountInfo2 getLibrary(int mountId) {
        return getMountById(mountId);
    }

    /**
     * Copies the stored library into target; target stays as it is when the library is unknown.
     */
    public void loadLibrary(int mountId, MountInfo2 target) {
        // A null target is ignored, and no MountDataBaseManager call is made.
        if (target != null) {
            MountDataBaseManager.getInstance().fillMount(mountId, target);
        }
    }

    /**
     * The stored roles of the enterprise; empty when none are stored.
     */
    public ArrayList<EntRoleData> getEntRoles(int entId) {
        return MountDataBaseManager.getInstance().getEntRoles(entId);
    }
}
