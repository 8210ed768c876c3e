/*
 * Turns an exception chain into a short failure code. It walks at most eight causes and returns
 * the code of the first recognised network exception; otherwise it derives a code from
 * defaultCode.
 */
package com.ellavel.wifi.diagnostics;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Maps platform exceptions to stable, non-personal diagnostic codes. */
public final class ConnectionFailure {
    private ConnectionFailure() {}

    public static String classify(Throwable error, String defaultCode) {
        String stage = defaultCode;
        for (int i = 0; error != null && i < 8; i++, error = error.getCause()) {
            if (error instanceof UnknownHostException) return "dns_failure";
            if (error instanceof SSLException) return "tls_failure";
            // Named after the stage, so defaultCode 'read' gives 'read_timeout'.
            if (error instanceof SocketTimeoutException) return stage + "_timeout";
            if (error instanceof ConnectException) return "connect_failure";
        }
        if ("connect".equals(stage) || "read".equals(stage) || "write".equals(stage))
            return stage + "_failure";
        return "network_failure";
    }
}
