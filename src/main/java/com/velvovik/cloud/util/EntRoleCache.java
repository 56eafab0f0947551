/*
 * Static access to the stored enterprise roles, returning what OfflineCache.loadEntRoles gives,
 * unchanged.
 */
package com.velvovik.cloud.util;

import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.data.EntRoleListData;

/**
 * The enterprise roles kept from the last fetch.
 */
public class EntRoleCache {

    public static EntRoleListData getEntRoleList() {
        return OfflineCache.loadEntRoles();
    }
}
