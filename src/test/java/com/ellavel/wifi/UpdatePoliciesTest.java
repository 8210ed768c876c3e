/*
 * Pins the timing of UpdateCheckPolicy.shouldCheckOnResume and the UpdatePresentationPolicy rules
 * for when a restore is required and when an optional update is offered.
 */
package com.ellavel.wifi;

import static com.ellavel.wifi.UpdatePresentationPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class UpdatePoliciesTest {
    private static boolean check(boolean hadUpdate, boolean succeeded, long now, long last) {
        return UpdateCheckPolicy.shouldCheckOnResume(true, hadUpdate, false, succeeded, now, last, false);
    }

    @Test public void cleanCheckWaitsNormalIntervalOthersTheRetryInterval() {
        // With the last check at 10 000, a successful check with no update waits until 40 000. A
        // failed check, or one that found an update, retries at 13 000.
        assertFalse(check(false, true, 39_999, 10_000));
        assertTrue(check(false, true, 40_000, 10_000));
        assertFalse(check(false, false, 12_999, 10_000));
        assertTrue(check(false, false, 13_000, 10_000));
        assertTrue(check(true, true, 13_000, 10_000));
    }

    @Test public void neverCheckedOrClockBackwardsChecksAtOnce() {
        // A last time of -1, or one later than now, means check at once, as does a true third flag
        // even when now equals last.
        assertTrue(check(false, true, 10_000, -1));
        assertTrue(check(false, true, 10_000, 10_001));
        assertTrue(UpdateCheckPolicy.shouldCheckOnResume(true, false, true, true, 10_000, 10_000, false));
    }

    @Test public void disabledBusyOrNegativeClockNeverChecks() {
        // A false first flag, a true last flag or a negative now never checks.
        assertFalse(UpdateCheckPolicy.shouldCheckOnResume(false, false, true, true, 90_000, -1, false));
        assertFalse(UpdateCheckPolicy.shouldCheckOnResume(true, false, true, true, 90_000, -1, true));
        assertFalse(UpdateCheckPolicy.shouldCheckOnResume(true, false, true, true, -1, -1, false));
    }

    @Test public void requiredVersionNewerThanStoredNeedsRestore() {
        // restoreRequired holds only when the first version is strictly greater than the second.
        assertTrue(restoreRequired(13, 12));
        assertFalse(restoreRequired(12, 12));
        assertFalse(restoreRequired(11, 12));
    }

    @Test public void optionalUpdateShowsWhenNewerUndismissedAndUnlocked() {
        // Offered only when the first flag is true, the second false, and 13 is above both the
        // current version and the dismissed one. A dismissed 13 or a latest of only 12 hides the
        // offer.
        assertTrue(showOptional(true, false, 13, 12, 12));
        assertFalse(showOptional(true, false, 13, 12, 13));
        assertFalse(showOptional(true, true, 13, 12, 0));
        assertFalse(showOptional(false, false, 13, 12, 0));
        assertFalse(showOptional(true, false, 12, 12, 0));
    }
}
