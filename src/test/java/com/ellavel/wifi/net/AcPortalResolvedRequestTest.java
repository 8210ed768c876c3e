/*
 * Tests the hand-built HTTP/1.1 exchange of AcPortalResolvedRequest. requestHeaders must write the
 * POST head byte for byte. readResponseStatus must read status lines strictly, skipping interim
 * 1xx answers under one shared header budget. post must reach a TLS server at a given address
 * while the certificate is checked against the URL's host. The helpers status and assertRejected
 * feed a response string to readResponseStatus as bytes.
 */
package com.ellavel.wifi.net;

import static com.ellavel.wifi.net.AcPortalResolvedRequest.readResponseStatus;
import static com.ellavel.wifi.net.AcPortalResolvedRequest.requestHeaders;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric gives Build.VERSION.SDK_INT 35, so post() takes its API 24 path. */
@RunWith(RobolectricTestRunner.class)
public class AcPortalResolvedRequestTest {
    /**
     * ISO-8859-1 turns each char up to U+00FF into one byte, so é reaches the reader as the single
     * byte 0xE9 and header sizes equal string lengths.
     */
    private static int status(String response) throws IOException {
        return readResponseStatus(new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static void assertRejected(String response) {
        // Any malformed or incomplete response must end in an IOException, never in a status code.
        assertThrows(IOException.class, () -> status(response));
    }

    @Test public void headersCarryPathHostPortAndLength() throws Exception {
        // The expected head fixes the header order and keeps the port in Host when it is 8443.
        // Content-Length must equal the body length passed in, here 17.
        assertEquals("POST /portal/auth/ HTTP/1.1\r\nHost: gw.example:8443\r\nAccept: application/json\r\n"
                + "Content-Type: application/json; charset=utf-8\r\nContent-Length: 17\r\nConnection: close\r\n\r\n",
                new String(requestHeaders(new URL("https://gw.example:8443/portal/auth/"), 17), StandardCharsets.US_ASCII));
        // An explicit port 443 is left out of Host, and an empty path is sent as /.
        String plain = new String(requestHeaders(new URL("https://gw.example:443"), 0), StandardCharsets.US_ASCII);
        assertTrue(plain, plain.startsWith("POST / HTTP/1.1\r\nHost: gw.example\r\n"));
        // Non-ASCII path characters must go out as percent-encoded UTF-8: ö is the two bytes C3
        // B6.
        String unicode = new String(requestHeaders(new URL("https://gw.example/p\u00f6rtal"), 0), StandardCharsets.US_ASCII);
        assertTrue(unicode, unicode.startsWith("POST /p%C3%B6rtal HTTP/1.1\r\n"));
    }

    @Test public void interimResponsesAreSkippedUntilTheFinalStatus() throws IOException {
        assertEquals(204, status("HTTP/1.1 204 No Content\r\nX: y\r\n\r\n"));
        // A bare code with no reason phrase is accepted, and so is HTTP/1.0.
        assertEquals(200, status("HTTP/1.0 200\r\n\r\n"));
        // Two interim answers, the second carrying a header, are read and dropped before 403 is
        // returned.
        assertEquals(403, status("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 102 P\r\nA: b\r\n\r\nHTTP/1.1 403 Forbidden\r\n\r\n"));
        // A stream that ends after only an interim answer has no final status and is rejected.
        assertRejected("HTTP/1.1 100 Continue\r\n\r\n");
    }

    @Test public void upgradeAndMalformedStatusLinesAreRejected() {
        // 101 is not treated as an interim answer: it is rejected even with a 200 after it.
        assertRejected("HTTP/1.1 101 Switching Protocols\r\n\r\nHTTP/1.1 200 OK\r\n\r\n");
        // Each line breaks one rule: the version must be 1.x, the code must have three digits and
        // stay below 600, the protocol name must be upper-case, the reason must not contain the
        // non-ASCII é, a space must separate code and reason, and no space may come before the
        // line.
        for (String bad : new String[] {"HTTP/2 200 OK", "HTTP/1.1 600 X", "HTTP/1.1 20 X", "http/1.1 200 OK",
                "HTTP/1.1 200 \u00e9", "HTTP/1.1 200OK", " HTTP/1.1 200 OK"})
            assertRejected(bad + "\r\n\r\n");
    }

    @Test public void onlyCrLfEndsALine() {
        // A bare LF, a bare CR, or a stream that ends before the blank line is always rejected.
        assertRejected("HTTP/1.1 200 OK\n\n");
        assertRejected("HTTP/1.1 200 OK\r\nX: y\n\r\n");
        assertRejected("HTTP/1.1 200 OK\rX: y\r\n\r\n");
        assertRejected("HTTP/1.1 200 OK\r\nX: y\r\n");
    }

    @Test public void headerBytesShareOne8192ByteBudget() throws IOException {
        String head = "HTTP/1.1 200 OK\r\nX: ";
        // head is 20 characters, so the pad is 8192 − 20 − 4 = 8168, and head, pad and the two
        // CRLFs come to exactly 8192 bytes, which passes. One more byte fails.
        String pad = "a".repeat(8192 - head.length() - 4);
        assertEquals(200, status(head + pad + "\r\n\r\n"));
        assertRejected(head + pad + "a\r\n\r\n");
        String interim = "HTTP/1.1 100 Continue\r\nX: " + "a".repeat(5000) + "\r\n\r\n";
        // Interim and final answers draw on one budget: the interim part is 5030 bytes and the
        // final part 4024, together 9054, which is over 8192 though each would fit alone.
        assertRejected(interim + "HTTP/1.1 200 OK\r\nX: " + "a".repeat(4000) + "\r\n\r\n");
    }

    /** The URL keeps the brackets; SNI refuses them, and TLS checks the certificate's IP name ::1. */
    @Test public void bracketedIpv6HostIsPostedAndVerifiedAsTheBareAddress() throws Exception {
        Path store = Files.createTempDirectory("ipv6").resolve("gateway.p12");
        // keytool from the running JDK makes a fresh EC key pair whose certificate names only the
        // IP address ::1. waitFor must return exit code 0 before the store is read.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "gateway", "-keyalg", "EC", "-dname", "CN=gateway", "-ext", "san=ip:::1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the self-made certificate is trusted by the
        // client side of this context.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        HostnameVerifier saved = HttpsURLConnection.getDefaultHostnameVerifier();
        // Only the bare string "::1" passes this verifier, so the host must reach it without
        // brackets. The saved verifier is restored in finally so that later tests get the default
        // back.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("::1"));
        // The verified address is IPv4 loopback, so the machine needs no IPv6.
        try (SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            URL endpoint = new URL("https://[::1]:" + listener.getLocalPort() + "/portal/auth/");
            // The server thread reads exactly the length requestHeaders gives for this URL plus
            // the body, then answers 204 with no body.
            new Thread(() -> {
                try (Socket peer = listener.accept()) {
                    new DataInputStream(peer.getInputStream())
                            .readFully(new byte[requestHeaders(endpoint, body.length).length + body.length]);
                    peer.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // The client then fails and says why.
                }
            }).start();
            assertEquals(204, AcPortalResolvedRequest.post(new Socket(), endpoint, InetAddress.getByName("127.0.0.1"),
                    body, tls.getSocketFactory(), () -> 5000, () -> { }));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(saved);
        }
    }
}
