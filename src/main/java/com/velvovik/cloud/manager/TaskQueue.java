/*
 * Serial priority queue for transfer tasks on a single-thread ThreadPoolExecutor. Each task is
 * wrapped in an Entry that is also kept in the entries map by id. That map is the lock for all
 * state, and it decides whether a queued Entry still runs. pause, resume and cancel reach only
 * tasks that are PausableRunnable; other Runnables run to the end. An entry leaves the map when it
 * finishes or is cancelled, so its id can then be added anew.
 */
package com.velvovik.cloud.manager;

import com.velvovik.library.net.PausableRunnable;
import com.velvovik.library.util.Logger;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A transfer queue (the application holds one for uploads and one for downloads). Tasks run one
 * at a time, higher priority first, then in the order they were added. A task id is queued once:
 * adding it again while it is still queued or running only resumes it.
 */
public class TaskQueue {
    private static final String TAG = "TaskQueue";

    /**
     * Live entries by task id; also the lock for sequence and paused.
     */
    private final HashMap<Long, Entry> entries = new HashMap<>();
    private final ThreadPoolExecutor executor;
    /**
     * Insertion counter that gives equal-priority tasks first-in, first-out order.
     */
    private long sequence = 0;
    private boolean paused = false;

    public TaskQueue() {
        // One thread and an unbounded PriorityBlockingQueue, so tasks run one at a time in
        // Entry.compareTo order. A task handed to a pool that has no thread starts at once without
        // waiting in the queue.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        // The idle thread ends after 30 seconds, and a new one is made for the next task.
        executor.allowCoreThreadTimeOut(true);
    }

    public void addTask(long id, Runnable task, int priority) {
        synchronized (entries) {
            Entry entry = entries.get(id);
            // A done entry is normally already gone from the map, so this matches queued or
            // running ones. The new Runnable is then dropped and the old one kept.
            if (entry != null && !entry.done) {
                if (!paused) {
                    resumeTask(entry.task);
                }
                return;
            }
            entry = new Entry(id, task, priority, sequence++);
            entries.put(id, entry);
            // Under a queue-wide pause, the new task is paused before it can start.
            if (paused) {
                pauseTask(task);
            }
            executor.execute(entry);
        }
    }

    /**
     * Cancels the task of that id, queued or running.
     */
    public void cancelTask(long id) {
        synchronized (entries) {
            Entry entry = entries.remove(id);
            if (entry != null) {
                cancelTask(entry.task);
                // Removes the entry only while it still waits. A running entry is no longer in the
                // executor's queue and stops through PausableRunnable.stop.
                executor.remove(entry);
            }
        }
    }

    /**
     * Cancels every queued and running task and empties the queue.
     */
    public void cancelAll() {
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                cancelTask(entry.task);
                executor.remove(entry);
            }
            entries.clear();
        }
    }

    /**
     * Pauses the whole queue: the running task waits, and tasks added later wait too, until
     * resume().
     */
    public void pause() {
        synchronized (entries) {
            paused = true;
            for (Entry entry : entries.values()) {
                pauseTask(entry.task);
            }
        }
    }

    public void resume() {
        synchronized (entries) {
            paused = false;
            for (Entry entry : entries.values()) {
                resumeTask(entry.task);
            }
        }
    }

    /**
     * Pauses every task now in the queue; a task added later runs. A paused task goes on when it
     * is added again.
     */
    public void pauseAll() {
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                pauseTask(entry.task);
            }
        }
    }

    public boolean hasPendingTasks() {
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                if (!entry.done) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasRunningTasks() {
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                // A running but paused task does not count; a task that is not a PausableRunnable
                // never counts as paused.
                if (entry.running && !isPaused(entry.task)) {
                    return true;
                }
            }
            return false;
        }
    }

    private void finished(Entry entry) {
        synchronized (entries) {
            entry.running = false;
            entry.done = true;
            // After cancelTask and a new addTask with the same id, the map holds the new entry
            // while the old one may still be running. This check keeps the old one's end from
            // dropping it.
            if (entries.get(entry.id) == entry) {
                entries.remove(entry.id);
            }
        }
    }

    private static void pauseTask(Runnable task) {
        if (task instanceof PausableRunnable) {
            ((PausableRunnable) task).pause();
        }
    }

    private static void resumeTask(Runnable task) {
        if (task instanceof PausableRunnable) {
            ((PausableRunnable) task).resume();
        }
    }

    private static void cancelTask(Runnable task) {
        if (task instanceof PausableRunnable) {
            ((PausableRunnable) task).stop();
        }
    }

    private static boolean isPaused(Runnable task) {
        return task instanceof PausableRunnable && ((PausableRunnable) task).isPaused();
    }

    private class Entry implements Runnable, Comparable<Entry> {
        final long id;
        final Runnable task;
        final int priority;
        final long order;
        volatile boolean running;
        volatile boolean done;

        Entry(long id, Runnable task, int priority, long order) {
            this.id = id;
            this.task = task;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            synchronized (entries) {
                // A cancelled entry, or one replaced under its id, is skipped when the executor
                // reaches it.
                if (done || entries.get(id) != this) {
                    return;
                }
                running = true;
            }
            try {
                task.run();
            } catch (Exception e) {
                Logger.e(TAG, "task " + id + " failed: " + e.getMessage());
            } finally {
                finished(this);
            }
        }

        @Override
        public int compareTo(Entry another) {
            if (priority != another.priority) {
                // Higher priority sorts first: priority 5 runs before priority 1 even when added
                // later.
                return priority > another.priority ? -1 : 1;
            }
            // At equal priority the smaller order goes first, so the earlier addTask wins; two
            // entries never share an order.
            return order < another.order ? -1 : (order == another.order ? 0 : 1);
        }
    }
}
