package com.ellavel.wifi;

/**
 * Revision counter for AppUpdateDownload. Work captured under one revision stops being current
 * when the target changes or the gate closes. Used from the main thread and the worker, so every
 * member takes the same lock.
 */
final class AppUpdateOperationGate {
    /** Returned once closed; revisions start at 0 and only grow, so it never matches one. */
    private static final long CLOSED = -1L;

    private final Object lock = new Object();
    private long revision;
    private boolean closed;

    long capture() {
        synchronized (lock) {
            return closed ? CLOSED : revision;
        }
    }

    /** Makes every earlier revision stale. */
    long advanceTarget() {
        synchronized (lock) {
            return closed ? CLOSED : ++revision;
        }
    }

    boolean isCurrent(long captured) {
        synchronized (lock) {
            return !closed && captured == revision;
        }
    }

    /**
     * The task runs under the lock, so no target change or close can happen while it runs. The
     * lock is reentrant, so the task may call isCurrent itself.
     */
    boolean runIfCurrent(long captured, Runnable task) {
        synchronized (lock) {
            if (!isCurrent(captured)) {
                return false;
            }
            task.run();
            return true;
        }
    }

    void close() {
        synchronized (lock) {
            closed = true;
        }
    }

    boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }
}
