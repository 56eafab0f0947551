/*
 * Network task on top of PausableRunnable: cancel() is stop(), and lock() takes the very pauseLock
 * that pause() and resume() use, so those calls wait while a caller holds it.
 */
package com.velvovik.library.net;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A pausable network task; cancelling it is stopping it.
 */
public abstract class BaseNetTask extends PausableRunnable {
    protected final ReentrantLock lock = pauseLock;

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void cancel() {
        stop();
    }

    public boolean isCancelled() {
        return isStopped();
    }
}
