/*
 * Tests the URL rules for the AC portal address. isValid must accept only https URLs with a
 * well-formed host, no user info, no query, no fragment and no empty or out-of-range port, and
 * must refuse control characters even when escaped. AcEndpoints.fromAuthUrl must derive the
 * detection, update-query and API URLs from one auth URL. When that URL is refused, it must fall
 * back to a built-in address.
 */
package com.ellavel.wifi.net;

import static com.ellavel.wifi.net.AcPortalAddress.isValid;
import static org.junit.Assert.*;

import org.junit.Test;

public class AcEndpointsTest {
    @Test public void onlyPlainHttpsUrlsWithAHostAreValid() {
        // The last URL is 19 + 2029 = 2048 characters, the longest accepted; its twin in the
        // rejected list is one character longer.
        for (String url : new String[] {"https://gw.example/portal/auth/", "HTTPS://GW.example:8443/p",
                "https://10.0.0.1/", "https://[::1]:8443/", "https://gw.example./",
                "https://gw.example/" + "a".repeat(2029)})
            assertTrue(url, isValid(url));
        for (String url : new String[] {null, "", "http://gw.example/", "https://u@gw.example/",
                "https://gw.example/?a", "https://gw.example/#f", "https://gw.example:/",
                "https://gw.example:0/", "https://gw.example:65536/", "https:gw.example", "https:///p",
                "https://gw.example/" + "a".repeat(2030)})
            assertFalse(url, isValid(url));
    }

    @Test public void controlCharactersSpacesAndBackslashesAreRejectedEvenEncoded() {
        // Escaped bytes count as the characters they encode: %0a, %1F and %7f are control
        // characters and %20 is a space, so all four fail as their plain forms do, while %21 (an
        // exclamation mark) passes.
        for (String url : new String[] {"https://gw.example/a%0a", "https://gw.example/a%1F",
                "https://gw.example/a%20b", "https://gw.example/a%7f", "https://gw.example/a b",
                "https://gw.example/a\tb", "https://gw.example/a\\b", "https://gw.example/a\u00a0"})
            assertFalse(url, isValid(url));
        assertTrue(isValid("https://gw.example/a%21"));
    }

    @Test public void hostsMustBeWellFormed() {
        // Three 63-character labels and one 61-character label joined by dots give 3 × 64 + 61 =
        // 253 characters, the longest name accepted. A trailing dot is still allowed, but one more
        // leading character (254) is not.
        String label = "a".repeat(63), name253 = label + "." + label + "." + label + "." + "b".repeat(61);
        assertTrue(isValid("https://" + name253 + "./"));
        assertFalse(isValid("https://c" + name253 + "/"));
        // A 64-character label is one over the 63-character limit.
        assertFalse(isValid("https://" + label + "a.example/"));
        // A leading zero in an IPv4 part makes the host invalid.
        assertFalse(isValid("https://01.1.1.1/"));
        // An IPv6 literal with a zone id (%25 is the escaped %) is refused.
        assertFalse(isValid("https://[fe80::1%25eth0]/"));
    }

    @Test public void endpointsShareOriginAndPortOfTheAuthUrl() {
        AcEndpoints e = AcEndpoints.fromAuthUrl("HTTPS://gw.example:8443/portal/auth/");
        assertEquals("HTTPS://gw.example:8443/portal/auth/", e.authUrl());
        assertEquals("https://gw.example:8443/portal/ac_detect/", e.detectUrl());
        assertEquals("https://gw.example:8443/portal/app/", e.updateQueryUrl());
        assertEquals("https://gw.example:8443/portal/api/", e.captivePortalApiUrl());
        assertEquals("gw.example", e.acHost());
        assertEquals("https://10.0.0.1/portal/api/", AcEndpoints.fromAuthUrl("https://10.0.0.1/x").captivePortalApiUrl());
    }

    @Test public void invalidAuthUrlFallsBackToTheBuiltInAddress() {
        // Both null and a plain http URL fall back to gateway.example for every endpoint.
        for (String url : new String[] {null, "http://gw.example/portal/auth/"}) {
            AcEndpoints e = AcEndpoints.fromAuthUrl(url);
            assertEquals("https://gateway.example/portal/auth/", e.authUrl());
            assertEquals("https://gateway.example/portal/ac_detect/", e.detectUrl());
            assertEquals("gateway.example", e.acHost());
        }
    }
}
