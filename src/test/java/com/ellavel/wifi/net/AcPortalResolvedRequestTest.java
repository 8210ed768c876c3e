package com.ellavel.wifi.net;

import static com.ellavel.wifi.net.AcPortalResolvedRequest.readResponseStatus;
import static com.ellavel.wifi.net.AcPortalResolvedRequest.requestHeaders;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class AcPortalResolvedRequestTest {
    private static int status(String response) throws IOException {
        return readResponseStatus(new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static void assertRejected(String response) {
        assertThrows(IOException.class, () -> status(response));
    }

    @Test public void headersCarryPathHostPortAndLength() throws Exception {
        assertEquals("POST /portal/auth/ HTTP/1.1\r\nHost: gw.example:8443\r\nAccept: application/json\r\n"
                + "Content-Type: application/json; charset=utf-8\r\nContent-Length: 17\r\nConnection: close\r\n\r\n",
                new String(requestHeaders(new URL("https://gw.example:8443/portal/auth/"), 17), StandardCharsets.US_ASCII));
        String plain = new String(requestHeaders(new URL("https://gw.example:443"), 0), StandardCharsets.US_ASCII);
        assertTrue(plain, plain.startsWith("POST / HTTP/1.1\r\nHost: gw.example\r\n"));
        String unicode = new String(requestHeaders(new URL("https://gw.example/p\u00f6rtal"), 0), StandardCharsets.US_ASCII);
        assertTrue(unicode, unicode.startsWith("POST /p%C3%B6rtal HTTP/1.1\r\n"));
    }

    @Test public void interimResponsesAreSkippedUntilTheFinalStatus() throws IOException {
        assertEquals(204, status("HTTP/1.1 204 No Content\r\nX: y\r\n\r\n"));
        assertEquals(200, status("HTTP/1.0 200\r\n\r\n"));
        assertEquals(403, status("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 102 P\r\nA: b\r\n\r\nHTTP/1.1 403 Forbidden\r\n\r\n"));
        assertRejected("HTTP/1.1 100 Continue\r\n\r\n");
    }

    @Test public void upgradeAndMalformedStatusLinesAreRejected() {
        assertRejected("HTTP/1.1 101 Switching Protocols\r\n\r\nHTTP/1.1 200 OK\r\n\r\n");
        for (String bad : new String[] {"HTTP/2 200 OK", "HTTP/1.1 600 X", "HTTP/1.1 20 X", "http/1.1 200 OK",
                "HTTP/1.1 200 \u00e9", "HTTP/1.1 200OK", " HTTP/1.1 200 OK"})
            assertRejected(bad + "\r\n\r\n");
    }

    @Test public void onlyCrLfEndsALine() {
        assertRejected("HTTP/1.1 200 OK\n\n");
        assertRejected("HTTP/1.1 200 OK\r\nX: y\n\r\n");
        assertRejected("HTTP/1.1 200 OK\rX: y\r\n\r\n");
        assertRejected("HTTP/1.1 200 OK\r\nX: y\r\n");
    }

    @Test public void headerBytesShareOne8192ByteBudget() throws IOException {
        String head = "HTTP/1.1 200 OK\r\nX: ";
        String pad = "a".repeat(8192 - head.length() - 4);
        assertEquals(200, status(head + pad + "\r\n\r\n"));
        assertRejected(head + pad + "a\r\n\r\n");
        String interim = "HTTP/1.1 100 Continue\r\nX: " + "a".repeat(5000) + "\r\n\r\n";
        assertRejected(interim + "HTTP/1.1 200 OK\r\nX: " + "a".repeat(4000) + "\r\n\r\n");
    }
}
