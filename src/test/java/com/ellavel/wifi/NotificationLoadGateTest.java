/*
 * Checks NotificationLoadGate, which allows one notification load at a time. begin returns an int
 * version and stores a long ticket, finish succeeds only for the current version, and invalidate
 * hands back the stored ticket, or -1 when none is pending.
 */
package com.ellavel.wifi;

import static org.junit.Assert.*;

import org.junit.Test;

public class NotificationLoadGateTest {
    @Test public void onlyTheCurrentRequestFinishes() {
        NotificationLoadGate gate = new NotificationLoadGate();
        int first = gate.begin(7L);
        assertThrows(IllegalStateException.class, () -> gate.begin(8L));
        assertFalse(gate.finish(first - 1));
        assertTrue(gate.isLoading());
        assertTrue(gate.finish(first));
        assertFalse(gate.isLoading());
        assertNotEquals(first, gate.begin(9L));
        assertFalse(gate.finish(first));
    }

    @Test public void invalidateHandsBackTheTicketAndStrandsLateCompletions() {
        NotificationLoadGate gate = new NotificationLoadGate();
        // -1 means nothing is pending. After invalidate, the old version can no longer finish, so
        // a completion that arrives late is dropped.
        assertEquals(-1L, gate.invalidate());
        int version = gate.begin(7L);
        assertEquals(7L, gate.invalidate());
        assertFalse(gate.isLoading());
        assertEquals(-1L, gate.invalidate());
        assertFalse(gate.finish(version));
        int next = gate.begin(8L);
        assertTrue(gate.finish(next));
        assertEquals(-1L, gate.invalidate());
    }
}
