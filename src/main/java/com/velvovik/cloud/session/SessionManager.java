/*
 * Process-wide singleton holding a key-value map; clear empties it under the instance lock.
 */
package com.velvovik.cloud.session;

import java.util.HashMap;

/**
 * Values kept while one received-files screen is open; the screen clears them when it starts.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    /**
     * Keys are strings and values any object, guarded by the SessionManager monitor through
     * synchronized methods.
     */
    private final HashMap<String, Object> values = new HashMap<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void clear() {
        values.clear();
    }
}
