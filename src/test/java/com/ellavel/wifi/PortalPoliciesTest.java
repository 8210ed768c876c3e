/*
 * Unit tests for three helpers: PendingPortalPolicy.action, which picks between refresh, reconnect
 * and full connect after a purchase; PortalConfirmationWindow's poll timing; and
 * PurchaseConnectionGate, a one-shot handoff of a purchase to a later verified status.
 */
package com.ellavel.wifi;

import static com.ellavel.wifi.PendingPortalPolicy.Action.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PortalPoliciesTest {
    private static PendingPortalPolicy.Action action(long purchasedAt, boolean ssid, boolean network,
            String buyer, long now, long window) {
        // Fixes the current user, so the tests vary only the buyer, the two flags and the times.
        return PendingPortalPolicy.action(purchasedAt, ssid, network, buyer, "258841234567", now, window);
    }

    @Test public void recentPurchaseBySameUserRefreshesOrReconnects() {
        // REFRESH needs both flags, the same buyer and a time within purchasedAt to purchasedAt +
        // window, ends included. 1600 still counts with a window of 600, and a zero window accepts
        // now == purchasedAt. Either flag false inside the window gives RECONNECT.
        assertEquals(REFRESH, action(1000, true, true, "258841234567", 1500, 600));
        assertEquals(REFRESH, action(1000, true, true, "258841234567", 1600, 600));
        assertEquals(REFRESH, action(1000, true, true, "258841234567", 1000, 0));
        assertEquals(RECONNECT, action(1000, false, true, "258841234567", 1500, 600));
        assertEquals(RECONNECT, action(1000, true, false, "258841234567", 1500, 600));
    }

    @Test public void anythingElseConnects() {
        // A time past the window or before the purchase, a purchasedAt of 0, a negative window, a
        // different or null buyer, or a null current user each give CONNECT.
        assertEquals(CONNECT, action(1000, true, true, "258841234567", 1601, 600));
        assertEquals(CONNECT, action(1000, true, true, "258841234567", 999, 600));
        assertEquals(CONNECT, action(0, true, true, "258841234567", 100, 600));
        assertEquals(CONNECT, action(1000, true, true, "258841234567", 1000, -1));
        assertEquals(CONNECT, action(1000, true, true, "258849999999", 1500, 600));
        assertEquals(CONNECT, action(1000, true, true, null, 1500, 600));
        assertEquals(CONNECT, PendingPortalPolicy.action(1000, true, true, "u", null, 1500, 600));
    }

    @Test public void confirmationPollsAtMost1500MsUntilTheDeadline() {
        // nextDelay(now, deadline) is the time left, capped at 1500 and floored at 0: 1400 − 1000
        // = 400, 30 000 caps to 1500, and a passed deadline gives 0. expired holds from the
        // deadline onward.
        assertEquals(400L, PortalConfirmationWindow.nextDelay(1000, 1400));
        assertEquals(1500L, PortalConfirmationWindow.nextDelay(0, 30_000));
        assertEquals(0L, PortalConfirmationWindow.nextDelay(5000, 4000));
        assertTrue(PortalConfirmationWindow.expired(4000, 4000));
        assertFalse(PortalConfirmationWindow.expired(3999, 4000));
    }

    @Test public void purchaseIsHandedOnceToTheVerifiedSameUser() {
        PurchaseConnectionGate gate = new PurchaseConnectionGate();
        // arm refuses a blank user or a null request id. The handoff is ready only after a
        // verified status for the armed user, and it is consumed once, only with a true second
        // argument. The same request cannot be armed again until reset.
        assertFalse(gate.arm(" ", "r1"));
        assertFalse(gate.arm("u1", null));
        assertTrue(gate.arm("u1", "r1"));
        assertFalse(gate.consumeIfReady("u1", true));
        gate.onVerifiedStatus("u1", true);
        assertFalse(gate.consumeIfReady("u1", false));
        assertTrue(gate.consumeIfReady("u1", true));
        assertFalse(gate.consumeIfReady("u1", true));
        assertFalse(gate.arm("u1", "r1"));
        gate.reset();
        assertTrue(gate.arm("u1", "r1"));
        assertTrue(gate.arm("u1", "r2"));
    }

    @Test public void otherUsersAndUnverifiedStatusesDropTheHandoff() {
        PurchaseConnectionGate gate = new PurchaseConnectionGate();
        gate.arm("u1", "r1");
        // A status for another user, an unverified status, a consume attempt by another user or
        // arming a new request each drops readiness. A later verified status for the same user
        // does not bring it back.
        gate.onVerifiedStatus("u2", true);
        gate.onVerifiedStatus("u1", true);
        assertFalse(gate.consumeIfReady("u1", true));
        gate.arm("u1", "r2");
        gate.onVerifiedStatus("u1", false);
        gate.onVerifiedStatus("u1", true);
        assertFalse(gate.consumeIfReady("u1", true));
        gate.arm("u1", "r3");
        gate.onVerifiedStatus("u1", true);
        assertFalse(gate.consumeIfReady("u2", true));
        assertFalse(gate.consumeIfReady("u1", true));
        gate.arm("u1", "r4");
        gate.onVerifiedStatus("u1", true);
        gate.arm("u1", "r5");
        assertFalse(gate.consumeIfReady("u1", true));
    }
}
