/*
 * Timing for polling a portal confirmation for up to 30 s: nextDelay() waits 1.5 s, or only the
 * time left, and never less than zero. For example, 600 ms before the deadline it returns 600, and
 * past the deadline it returns 0.
 */
package com.ellavel.wifi;

/** portal 确认的有限轮询窗口。 */
final class PortalConfirmationWindow {
    static final long WINDOW_MS = 30_000L;
    private static final long POLL_INTERVAL_MS = 1_500L;

    private PortalConfirmationWindow() {
    }

    static long nextDelay(long now, long deadline) {
        return Math.max(0L, Math.min(POLL_INTERVAL_MS, deadline - now));
    }

    static boolean expired(long now, long deadline) {
        return now >= deadline;
    }
}
