package com.ellavel.wifi.diagnostics;

import static com.ellavel.wifi.diagnostics.ConnectionResponseSanitizer.clean;
import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionResponseSanitizerTest {
    private static final String OMITTED = "[response omitted: excessive nesting]";

    @Test public void jsonIsRebuiltOnlyWhenSomethingSensitiveChanged() {
        assertEquals("{\"user\":\"bob\",\"password\":\"[excluded]\"}",
                clean("{\"user\": \"bob\", \"password\": {\"a\": 1}}"));
        assertEquals("[\"Bearer [excluded]\",2]", clean("[\"Bearer abcd\", 2]"));
        assertEquals("{\"user\":\"bob\", \"n\": 1}", clean("{\"user\":\"bob\", \"n\": 1}"));
    }

    @Test public void nonJsonIsScrubbedAsText() {
        assertEquals("not json token=[excluded]", clean("not json token=abc"));
        assertEquals("\"Bearer [excluded]\"", clean("\"Bearer abcd\""));
        assertEquals("", clean(null));
    }

    @Test public void a33rdLevelOfNestingIsOmitted() {
        assertEquals(OMITTED, clean("[".repeat(33) + "]".repeat(33)));
        assertEquals("[".repeat(32) + "]".repeat(32), clean("[".repeat(32) + "]".repeat(32)));
        // Brackets inside strings do not count, stray closers do not go below zero.
        assertNotEquals(OMITTED, clean("[\"[[\\\"[\"," + "[".repeat(31) + "]".repeat(32)));
        assertEquals(OMITTED, clean("]]" + "{\"a\":".repeat(33)));
    }
}
