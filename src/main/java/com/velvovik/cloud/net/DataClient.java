package com.velvovik.cloud.net;

import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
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

    public MountInfo2 getLibrary(int mountId) {
        return getMountById(mountId);
    }

    /**
     * Copies the stored library into target; target stays as it is when the library is unknown.
     */
    public void loadLibrary(int mountId, MountInfo2 target) {
        MountInfo2 mount = getMountById(mountId);
        if (mount == null || target == null) {
            return;
        }
        target.setMountId(mount.getMountId());
        target.setOrgId(mount.getOrgId());
        target.setEntId(mount.getEntId());
        target.setOrgName(mount.getOrgName());
        target.setMemberType(mount.getMemberType());
        target.setRoleIds(mount.getRoleIds());
        target.setRole(mount.getRoleId());
        target.setProperty(mount.getProperty(), false);
        target.setOwnerMemberId(mount.getOwnerMemberId());
    }

    /**
     * The cached role list of the member's enterprises; empty when nothing is cached.
     */
    public ArrayList<EntRoleData> getEntRoles(int entId) {
        EntRoleListData roles = OfflineCache.loadEntRoles();
        if (roles == null || roles.getList() == null) {
            return new ArrayList<>();
        }
        return roles.getList();
    }
}
