/*
 * Sends one JSON POST over TLS to an address resolved and checked ahead of time, and returns the
 * final HTTP status code. The caller's socket is connected to verifiedAddress, while the URL host
 * is used only for SNI and hostname verification. post checks the destination, builds the headers,
 * connects, wraps the socket in TLS, handshakes and verifies, writes, runs afterWrite, and then
 * reads the status through readResponseStatus and line. Those two share one header byte budget.
 * The Remaining budget is read before each blocking step, and its value becomes the connect and
 * read timeout.
 */
package com.ellavel.wifi.net;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class AcPortalResolvedRequest {
    /**
     * Matches a whole status line with version 1.0 or 1.1, a code from 100 to 599, and an optional
     * reason of tabs and printable ASCII; for example, "HTTP/1.1 204 No Content" gives group 1
     * "204".
     */
    private static final Pattern STATUS =
            Pattern.compile("HTTP/1\\.[01] ([1-5][0-9]{2})(?: [\\t -~]*)?");
    /**
     * This is the byte cap for all status and header lines together, interim responses included.
     */
    private static final int HEADER_LIMIT = 8192;

    /**
     * Reports the milliseconds left; post calls it between steps, so an implementation can throw
     * to stop the request.
     */
    interface Remaining {
        int milliseconds() throws IOException;
    }

    private AcPortalResolvedRequest() {
    }

    static int post(
            Socket socket,
            URL endpoint,
            InetAddress verifiedAddress,
            byte[] body,
            SSLSocketFactory sslSocketFactory,
            Remaining budget,
            Runnable afterWrite
    ) throws Exception {
        if (!AcPortalAddress.isValid(endpoint.toExternalForm())
                || !FreshWifiDns.isUsable(verifiedAddress)) {
            throw new IOException("Invalid AC retry destination");
        }
        // The URL keeps an IPv6 literal in brackets; TLS and its checks take the bare address.
        String host = endpoint.getHost().replaceFirst("^\\[(.*)]$", "$1");
        // With no explicit port, 443 is used, matching the port that requestHeaders leaves out of
        // the Host header.
        int port = endpoint.getPort() == -1 ? 443 : endpoint.getPort();
        byte[] headers = requestHeaders(endpoint, body.length);
        // The connection goes to the pre-checked address, not to a fresh lookup of host.
        socket.connect(new InetSocketAddress(verifiedAddress, port), budget.milliseconds());
        // Passing true as autoClose means the try-with-resources also closes the plain socket.
        try (SSLSocket tlsSocket = (SSLSocket) sslSocketFactory.createSocket(
                socket, host, port, true)) {
            // A trailing dot is removed only for SNI, so "gw.example." is sent as "gw.example",
            // while the verifier below still checks the unmodified host.
            String tlsHost = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Api24.configure(tlsSocket, tlsHost);
            } else {
                configureLegacySni(tlsSocket, tlsHost);
            }
            tlsSocket.setSoTimeout(budget.milliseconds());
            tlsSocket.startHandshake();
            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            if (!verifier.verify(host, tlsSocket.getSession())) {
                throw new SSLPeerUnverifiedException("AC retry hostname verification failed");
            }
            // The result is ignored; the call gives the budget a chance to throw after the
            // handshake and before anything is sent.
            budget.milliseconds();
            OutputStream output = tlsSocket.getOutputStream();
            output.write(headers);
            output.write(body);
            output.flush();
            // The callback runs once the body is flushed and before any response byte is read.
            afterWrite.run();
            tlsSocket.setSoTimeout(budget.milliseconds());
            int status = readResponseStatus(new BufferedInputStream(tlsSocket.getInputStream()));
            // The budget is checked again, so a status that arrives too late still fails.
            budget.milliseconds();
            return status;
        }
    }

    @SuppressWarnings("deprecation")
    private static void configureLegacySni(SSLSocket tlsSocket, String host) {
        SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory)
                SSLCertificateSocketFactory.getDefault(0);
        factory.setHostname(tlsSocket, host);
    }

    private static final class Api24 {
        static void configure(SSLSocket socket, String host) {
            SSLParameters parameters = socket.getSSLParameters();
            // SNI carries host names only; SNIHostName rejects an IPv6 literal, which sends none.
            if (host.indexOf(':') == -1) {
                parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
            }
            // With "HTTPS" identification, the handshake itself checks the certificate against the
            // host as well.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
    }

    /**
     * The request line uses only the raw path of the ASCII form, so non-ASCII characters are
     * percent-encoded and any query string is not sent. The Host header keeps the port unless it
     * is absent or 443; for example, port 8443 gives "host:8443".
     */
    static byte[] requestHeaders(URL endpoint, int contentLength) throws Exception {
        URI uri = URI.create(endpoint.toURI().toASCIIString());
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        int port = endpoint.getPort();
        String authority = endpoint.getHost()
                + ((port == -1 || port == 443) ? "" : ":" + port);
        return ("POST " + path + " HTTP/1.1\r\n"
                + "Host: " + authority + "\r\n"
                + "Accept: application/json\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reads one response head and loops past 1xx interim heads: "HTTP/1.1 100 Continue", then a
     * blank line, then "HTTP/1.1 200 OK" returns 200. A 101 response is rejected, and the body is
     * never read.
     */
    static int readResponseStatus(InputStream input) throws IOException {
        // The value is kept in a one-element array so that line() can decrement this shared
        // counter.
        int[] remaining = {HEADER_LIMIT};
        while (true) {
            Matcher matcher = STATUS.matcher(line(input, remaining));
            if (!matcher.matches()) {
                throw new IOException("Invalid AC retry response status");
            }
            int status = Integer.parseInt(matcher.group(1));
            if (status == 101) {
                throw new IOException("Unexpected AC retry protocol upgrade");
            }
            while (!line(input, remaining).isEmpty()) {
                // Skip the remaining header lines.
            }
            if (status >= HttpURLConnection.HTTP_OK) {
                return status;
            }
        }
    }

    /**
     * Returns one line without its CRLF. Each byte read, including CR and LF, uses one unit of
     * remaining. A bare LF, a lone CR, end of stream or an exhausted budget all throw. Each byte
     * maps straight to a char.
     */
    private static String line(InputStream input, int[] remaining) throws IOException {
        StringBuilder result = new StringBuilder();
        while (remaining[0]-- > 0) {
            int value = input.read();
            if (value == '\r') {
                if (remaining[0]-- <= 0 || input.read() != '\n') {
                    break;
                }
                return result.toString();
            }
            if (value == -1 || value == '\n') {
                break;
            }
            result.append((char) value);
        }
        throw new IOException("Invalid AC retry response headers");
    }
}
