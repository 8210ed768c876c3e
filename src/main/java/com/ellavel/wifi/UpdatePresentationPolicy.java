package com.ellavel.wifi;

/** Pure update-version decisions. */
final class UpdatePresentationPolicy {
    private UpdatePresentationPolicy() {
    }

    /** True when the required remote version code is newer than the stored one. */
    static boolean restoreRequired(int requiredRemoteCode, int storedVersionCode) {
        // Equal codes need no restore.
        return requiredRemoteCode > storedVersionCode;
    }

    /**
     * Shows an optional update only when no required update applies and the remote version is
     * newer and not dismissed.
     */
    static boolean showOptional(
            boolean optionalRequested,
            boolean requiredUpdateLock,
            int remoteCode,
            int storedVersionCode,
            int dismissedRemoteCode) {
        // A dismissal covers one remote code only: dismissing 12 still shows 13. While a required
        // update lock holds, this never returns true.
        return optionalRequested && !requiredUpdateLock && remoteCode > storedVersionCode
                && remoteCode != dismissedRemoteCode;
    }
}
