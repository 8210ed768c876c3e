package com.ellavel.wifi;

/** Decides when opening or resuming the app should perform an update request. */
final class UpdateCheckPolicy {
    static final long NORMAL_CHECK_INTERVAL_MS = 30_000L;
    static final long RETRY_CHECK_INTERVAL_MS = 3_000L;

    private UpdateCheckPolicy() {
    }

    /**
     * A successful check that found no update repeats on the normal interval; anything else is
     * retried on the shorter interval.
     */
    static boolean shouldCheckOnResume(boolean automaticChecksEnabled,
            boolean lastCheckHadUpdate, boolean forceCheck, boolean lastCheckSucceeded,
            long nowMs, long lastCheckAtMs, boolean checkInProgress) {
        // A negative current time never triggers a check.
        if (!automaticChecksEnabled || checkInProgress || nowMs < 0L) {
            return false;
        }
        // A negative last-check time counts as never checked.
        if (forceCheck || lastCheckAtMs < 0L) {
            return true;
        }
        if (nowMs < lastCheckAtMs) {
            // A clock moved backwards cannot be trusted as elapsed time.
            return true;
        }
        // Example: a successful check with no update at 10_000 allows the next at 40_000; after a
        // failure or a found update, at 13_000.
        long requiredIntervalMs = !lastCheckHadUpdate && lastCheckSucceeded
                ? NORMAL_CHECK_INTERVAL_MS : RETRY_CHECK_INTERVAL_MS;
        return nowMs - lastCheckAtMs >= requiredIntervalMs;
    }
}
