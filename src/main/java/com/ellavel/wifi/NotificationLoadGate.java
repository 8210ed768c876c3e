package com.ellavel.wifi;

/**
 * Prevents duplicate notification reads.  Once invalidated, every late completion from the older
 * request must be ignored.
 */
final class NotificationLoadGate {
    private static final long INVALID_TICKET = -1L;

    private boolean loading;
    private int version;
    private long ticket = INVALID_TICKET;

    boolean isLoading() {
        return loading;
    }

    /**
     * Each begin() gets a new version, so finish() with an older version returns false and changes
     * nothing.
     */
    int begin(long loadingTicket) {
        if (loading) {
            throw new IllegalStateException("Notifications request already in flight");
        }
        loading = true;
        ticket = loadingTicket;
        return ++version;
    }

    boolean finish(int requestVersion) {
        if (requestVersion != version) {
            return false;
        }
        loading = false;
        ticket = INVALID_TICKET;
        return true;
    }

    /** Returns the ticket now owned by the caller; INVALID_TICKET means none was held. */
    long invalidate() {
        // Bumping the version makes any in-flight finish() return false. The caller must end the
        // returned ticket itself.
        version++;
        loading = false;
        long owned = ticket;
        ticket = INVALID_TICKET;
        return owned;
    }
}
