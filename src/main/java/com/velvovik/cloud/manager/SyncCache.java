/*
 * Keeps one SyncCache per integer key, created on first request. getInstance builds the shared
 * SparseArray once with double-checked locking on the volatile field, then reads and inserts under
 * the class lock because SparseArray is not thread-safe. clearInstances drops the whole map, so
 * the next call starts a new one and returns new objects.
 */
package com.velvovik.cloud.manager;

import android.util.SparseArray;

public class SyncCache extends AbstractChatManager {
    private static volatile SparseArray<SyncCache> instances;
    private static final String TAG = SyncCache.class.getSimpleName();
    public static final String[] FIELD_NAMES = {"path", "version", "dateline", "changekey", "local", "org", "synctype"};
    public static int MODE_FIRST = 0;
    public static int MODE_SECOND = 1;
    public static int MODE_THIRD = 2;
    private int key = 0;

    public SyncCache(int key) {
        this.key = key;
    }

    public static SyncCache getInstance(int key) {
        SparseArray<SyncCache> map = instances;
        if (map == null) {
            synchronized (SyncCache.class) {
                map = instances;
                if (map == null) {
                    map = new SparseArray<>();
                    instances = map;
                }
            }
        }

        synchronized (SyncCache.class) {
            SyncCache instance = map.get(key);
            if (instance == null) {
                instance = new SyncCache(key);
                map.put(key, instance);
            }
            return instance;
        }
    }

    public static void clearInstances() {
        instances = null;
    }
}
