package com.ellavel.wifi.diagnostics;

import static com.ellavel.wifi.diagnostics.ConnectionDiagnosticPolicy.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ConnectionDiagnosticPolicyTest {
    @Test public void scrubMasksSensitiveQuotedKeysWhateverTheirSpelling() {
        assertEquals("{\"token\":[excluded],\"user\":\"bob\"}", scrub("{\"password\":\"hunter2\",\"user\":\"bob\"}"));
        assertEquals("{\"token\": [excluded]}", scrub("{\"Pass-Word\"= \"x y\"}"));
        assertEquals("{\"token\":[excluded]}", scrub("{\"api\\u004bey\":\"abc\"}"));
        assertEquals("{'otp': [excluded]}", scrub("{'otp': 'zz'}"));
        assertEquals("token=[excluded], next", scrub("token=abc123, next"));
        assertEquals("wifi_password: [excluded]", scrub("wifi_password: 'open sesame"));
        assertEquals("{\"user\":\"bob\"}", scrub("{\"user\":\"bob\"}"));
    }

    @Test public void scrubMasksCredentialHeadersAndSchemes() {
        assertEquals("Authorization: [excluded]\nX: 1", scrub("Authorization: Bearer abc.def\nX: 1"));
        assertEquals("Cookie: [excluded]\r\nHost: h", scrub("Cookie: a=b; c=d\r\nHost: h"));
        assertEquals("Set-Cookie: [excluded]", scrub("Set-Cookie: s=1"));
        assertEquals("Proxy-Authorization: [excluded]", scrub("Proxy-Authorization: Basic dXNlcjpwYXNz"));
        assertEquals("sent Bearer [excluded] ok", scrub("sent Bearer a.b-c ok"));
    }

    @Test public void scrubMasksUrlUserInfoAndQueryKeepingPath() {
        assertEquals("see https://[excluded]@host.example/a/b?[excluded] now",
                scrub("see https://u:p@host.example/a/b?x=1&y=2 now"));
        assertEquals("http://h.example/p#f", scrub("http://h.example/p#f"));
    }

    @Test public void scrubExcludesPemKeysAndBlanksControlCharacters() {
        assertEquals("[excluded]", scrub("x\n-----BEGIN RSA PRIVATE KEY-----\nabc"));
        assertEquals("[excluded]", scrub("-----begin private key-----"));
        assertEquals("a b\tc\r\n", scrub("a\u0001b\tc\r\n"));
        assertEquals("", scrub(null));
    }

    @Test public void sensitiveKeysSeeThroughEscapesSeparatorsAndBrackets() {
        for (String key : new String[] {"apiKey", "x-api-key", "WifiPassword", "SPIN", "key",
                "\\u0074oken", "pa%2573sword", "%2570in", "to%ken", "data[apikey][x]", "[secret]"})
            assertTrue(key, isSensitiveKey(key));
        for (String key : new String[] {"user", "username", "keyboard", "monkey", "pinned", "pa%zzss", null})
            assertFalse(key, isSensitiveKey(key));
    }

    @Test public void keyStillChangingAfter128DecodesIsSensitive() {
        assertTrue(isSensitiveKey("%" + "25".repeat(127) + "61"));
        assertFalse(isSensitiveKey("%" + "25".repeat(126) + "61"));
    }

    @Test public void limitUtf8CutsOnlyAtCodePointBoundaries() {
        assertEquals("a", limitUtf8("a\u00e9", 2));
        assertEquals("a\u00e9", limitUtf8("a\u00e9", 3));
        assertEquals("a", limitUtf8("a\uD83D\uDE00b", 4));
        assertEquals("a\uD83D\uDE00", limitUtf8("a\uD83D\uDE00b", 5));
        assertEquals("", limitUtf8("abc", 0));
        assertEquals("", limitUtf8(null, 9));
    }

    @Test public void freshnessIncludesExactlySevenDaysAndRejectsZeroAndFuture() {
        long now = 10 * MAX_AGE_MS;
        assertTrue(isFresh(now - MAX_AGE_MS, now));
        assertFalse(isFresh(now - MAX_AGE_MS - 1, now));
        assertFalse(isFresh(now + 1, now));
        assertFalse(isFresh(0L, MAX_AGE_MS / 2));
        assertEquals(Arrays.asList(1, 3), newestFreshIndices(new long[] {0L, now, now + 1, now - 5}, now));
    }

    @Test public void queueKeepsOnlyTheNewest200FreshRecords() {
        long now = MAX_AGE_MS;
        long[] stored = new long[260];
        Arrays.fill(stored, now);
        stored[259] = 0L;
        List<Integer> kept = newestFreshIndices(stored, now);
        assertEquals(MAX_QUEUE, kept.size());
        assertEquals(Integer.valueOf(59), kept.get(0));
        assertEquals(Integer.valueOf(258), kept.get(199));
    }

    @Test public void onlyTrustedClientErrorsOtherThan401_408_429ArePermanent() {
        for (int status : new int[] {400, 403, 404, 422, 499}) assertTrue(isPermanentFailure(true, status));
        for (int status : new int[] {399, 401, 408, 429, 500, 503}) assertFalse(isPermanentFailure(true, status));
        assertFalse(isPermanentFailure(false, 400));
        assertTrue(discardRejectedEvent(true, 400, 1));
        assertFalse(discardRejectedEvent(true, 400, 2));
        assertFalse(discardRejectedEvent(true, 500, 1));
        assertFalse(discardRejectedEvent(false, 400, 1));
    }

    @Test public void eventSequenceRunsOneToHundredThenRefuses() {
        assertEquals(1, nextEventSequence(0));
        assertEquals(100, nextEventSequence(99));
        assertEquals(-1, nextEventSequence(100));
        assertEquals(-1, nextEventSequence(-1));
    }
}
