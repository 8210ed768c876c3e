/*
 * Tests SubscriptionPurchasePolicy: normalizing AC ids, rebuilding or creating the pending order
 * record, choosing where a purchase's AC id comes from, and reading the server's public-purchase
 * flag.
 */
package com.ellavel.wifi;

import static com.ellavel.wifi.SubscriptionPurchasePolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SubscriptionPurchasePolicyTest {
    private static final String MAC = "aa:bb:cc:dd:ee:ff";

    @Test public void acIdsNormalizeToLowercaseColonForm() {
        // Hyphens and colons may be mixed and case is folded, but exactly six hex pairs are
        // required. Other separators, a missing separator and surrounding spaces all give null, as
        // do null and empty input.
        assertEquals(MAC, normalizeAcId("AA-BB-CC-DD-EE-FF"));
        assertEquals(MAC, normalizeAcId("AA:bb-CC:dd-EE:ff"));
        assertEquals(MAC, normalizeAcId(MAC));
        for (String bad : new String[] {null, "", "aabbccddeeff", "aa:bb:cc:dd:ee", "aa:bb:cc:dd:ee:ff:00",
                "aa.bb.cc.dd.ee.ff", "gg:bb:cc:dd:ee:ff", " aa:bb:cc:dd:ee:ff"})
            assertNull(bad, normalizeAcId(bad));
    }

    @Test public void restoreKeepsOnlyValidOrdersWithStoredNormalizedIds() {
        // restore accepts only what was stored: an id already in lowercase colon form, or empty or
        // null for no AC. Any other form rejects the whole order, as do a plan id of 0 or below
        // and a null request id. storedAcId() of an order without AC restores to a null acId.
        assertEquals(MAC, restore("order-1", 5L, MAC).acId);
        assertNull(restore("order-1", 5L, "").acId);
        Pending none = restore("order-1", 5L, null);
        assertEquals("order-1", none.requestId);
        assertEquals(5L, none.planId);
        assertNull(none.acId);
        assertNull(restore("order-1", 5L, "AA:BB:CC:DD:EE:FF"));
        assertNull(restore("order-1", 5L, "aa-bb-cc-dd-ee-ff"));
        assertNull(restore("order-1", 5L, "junk"));
        assertNull(restore("order-1", 0L, MAC));
        assertNull(restore("order-1", -1L, null));
        assertNull(restore(null, 5L, MAC));
        assertNull(restore(none.requestId, none.planId, none.storedAcId()).acId);
    }

    @Test public void createNormalizesAndRejectsOnlyMalformedIds() {
        // Unlike restore, create normalizes raw ids. Null means no AC, but empty or malformed
        // input rejects the order.
        assertEquals(MAC, create("order-1", 5L, "AA-BB-CC-DD-EE-FF").acId);
        assertNull(create("order-1", 5L, null).acId);
        assertNull(create("order-1", 5L, "AA-BB"));
        assertNull(create("order-1", 5L, ""));
        assertNull(create("order-1", 0L, MAC));
    }

    @Test public void pendingOrderTakesPrecedenceOverConfirmedId() {
        // A pending order's id wins even when it is null. Without one, the confirmed id is
        // normalized. A missing or malformed confirmed id is allowed, with a null acId, only when
        // the third argument is true.
        Source fromPending = selectSource(create("order-1", 5L, null), MAC, false);
        assertTrue(fromPending.allowed);
        assertNull(fromPending.acId);
        assertEquals(MAC, selectSource(create("order-1", 5L, MAC), "11:22:33:44:55:66", false).acId);
        Source confirmed = selectSource(null, "AA-BB-CC-DD-EE-FF", false);
        assertTrue(confirmed.allowed);
        assertEquals(MAC, confirmed.acId);
        assertFalse(selectSource(null, null, false).allowed);
        assertFalse(selectSource(null, "junk", false).allowed);
        Source missing = selectSource(null, "junk", true);
        assertTrue(missing.allowed);
        assertNull(missing.acId);
    }

    @Test public void onlyAnExplicitFalseDeniesPublicPurchase() {
        // Only Boolean.FALSE denies; the string "false", 0 and null all allow.
        assertTrue(allowPublicPurchase(null));
        assertTrue(allowPublicPurchase("false"));
        assertTrue(allowPublicPurchase(0));
        assertTrue(allowPublicPurchase(Boolean.TRUE));
        assertFalse(allowPublicPurchase(Boolean.FALSE));
    }
}
