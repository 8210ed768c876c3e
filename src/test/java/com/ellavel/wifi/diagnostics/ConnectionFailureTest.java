package com.ellavel.wifi.diagnostics;

import static com.ellavel.wifi.diagnostics.ConnectionFailure.classify;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;

public class ConnectionFailureTest {
    private static Throwable wrapped(Throwable root, int depth) {
        for (int i = 0; i < depth; i++) root = new IOException(root);
        return root;
    }

    @Test public void firstKnownTypeInTheCauseChainNamesTheFailure() {
        assertEquals("dns_failure", classify(new UnknownHostException("h"), "read"));
        assertEquals("tls_failure", classify(wrapped(new SSLHandshakeException("x"), 2), "read"));
        assertEquals("read_timeout", classify(new SocketTimeoutException(), "read"));
        assertEquals("auth_timeout", classify(wrapped(new SocketTimeoutException(), 7), "auth"));
        assertEquals("connect_failure", classify(new ConnectException(), "write"));
        assertEquals("dns_failure", classify(new UnknownHostException().initCause(new SSLHandshakeException("x")), "read"));
    }

    @Test public void unknownOrTooDeepCausesFallBackToTheStage() {
        assertEquals("read_failure", classify(wrapped(new UnknownHostException(), 8), "read"));
        assertEquals("connect_failure", classify(new IOException(), "connect"));
        assertEquals("write_failure", classify(null, "write"));
        assertEquals("network_failure", classify(new IOException(), "auth"));
        IOException a = new IOException(), b = new IOException(a);
        a.initCause(b);
        assertEquals("network_failure", classify(a, "dns"));
    }
}
