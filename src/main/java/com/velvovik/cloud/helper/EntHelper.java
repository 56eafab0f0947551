/*
 * Returns the stored enterprise record for an id by delegating to the mount database manager,
 * through one instance created when the class loads.
 */
package com.velvovik.cloud.helper;

import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.manager.MountDataBaseManager;

/**
 * Enterprises as stored on the device.
 */
public class EntHelper {
    private static final EntHelper instance = new EntHelper();

    private EntHelper() {
    }

    public static EntHelper getInstance() {
        return instance;
    }

    public EnterpriseData getEntData(int entId) {
        return MountDataBaseManager.getInstance().getEnt(entId);
    }
}
