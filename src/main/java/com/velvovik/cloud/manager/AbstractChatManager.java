/*
 * The lock is final and created per instance, so each manager subclass guards only its own
 * operations with it.
 */
package com.velvovik.cloud.manager;

/**
 * Base of the cache and database managers: every read and write of a manager synchronizes on its
 * own lock, which callers outside can take through getLock().
 */
public abstract class AbstractChatManager {
    protected final Object lock = new Object();

    public Object getLock() {
        return lock;
    }
}
