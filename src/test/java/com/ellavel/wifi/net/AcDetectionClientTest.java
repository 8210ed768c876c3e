/*
 * Tests parseFields, which takes a code, a message and an id, and must return the id in lower-case
 * colon form only when the code is a numeric zero and the message is exactly "success". Every
 * other combination must return null.
 */
package com.ellavel.wifi.net;

import static com.ellavel.wifi.net.AcDetectionClient.parseFields;
import static org.junit.Assert.*;

import org.junit.Test;

public class AcDetectionClientTest {
    private static final String MAC = "aa:bb:cc:dd:ee:ff";

    @Test public void anyNumericZeroWithSuccessGivesTheNormalizedAcId() {
        // Upper-case, dash-separated input must come back lower-case with colons, so the id is
        // normalized rather than passed through.
        assertEquals(MAC, parseFields(0, "success", "AA-BB-CC-DD-EE-FF"));
        assertEquals(MAC, parseFields(0L, "success", MAC));
        assertEquals(MAC, parseFields(0.0d, "success", MAC));
    }

    @Test public void otherCodesMessagesOrIdsGiveNull() {
        assertNull(parseFields(1, "success", MAC));
        // The code must be a number, of any boxed type: the string "0" fails even though it reads
        // as zero.
        assertNull(parseFields("0", "success", MAC));
        assertNull(parseFields(null, "success", MAC));
        // The message is compared case-sensitively.
        assertNull(parseFields(0, "Success", MAC));
        assertNull(parseFields(0, null, MAC));
        assertNull(parseFields(0, "success", 42));
        // Twelve hex digits without separators are not accepted as an id.
        assertNull(parseFields(0, "success", "aabbccddeeff"));
    }
}
