/*
 * Base for tasks controlled from other threads. pause() and resume() change paused under
 * pauseLock, and resume() signals pauseCondition. stopped only ever goes from false to true.
 */
package com.velvovik.library.net;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A task that can be paused, resumed and stopped from another thread. run() waits on
 * pauseCondition while paused and checks isStopped() between steps.
 */
public abstract class PausableRunnable implements Runnable {
    protected final ReentrantLock pauseLock = new ReentrantLock();
    protected final Condition pauseCondition = pauseLock.newCondition();
    /**
     * volatile, so run() sees a change without holding the lock; a waiting run() must still hold
     * pauseLock around pauseCondition.await().
     */
    protected volatile boolean paused;
    private volatile boolean stopped;

    @Override
    public abstract void run();

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            pauseCondition.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Also wakes a paused task so that it can see the stop.
     */
    public void stop() {
        // Set before resume(), so a task woken by its signal already sees the stop when it checks.
        stopped = true;
        resume();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }
}
