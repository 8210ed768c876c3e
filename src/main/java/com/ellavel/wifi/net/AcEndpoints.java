/*
 * Derives the portal's endpoint URLs from one configured auth address, using a built-in address
 * when the configured one fails AcPortalAddress validation. Only the auth URL is kept whole. The
 * other endpoints are fixed paths appended to its origin.
 */
package com.ellavel.wifi.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class AcEndpoints {

    private static final String UPDATE_QUERY_PATH = "/portal/app/";
    private static final String DETECT_PATH = "/portal/ac_detect/";
    private static final String CAPPORT_PATH = "/portal/api/";

    private final String authUrl;
    private final String origin;
    private final String host;

    private AcEndpoints(String authUrl, String origin, String host) {
        this.authUrl = authUrl;
        this.origin = origin;
        this.host = host;
    }

    public static AcEndpoints fromAuthUrl(String configured) {
        String resolved = AcPortalAddress.resolve(configured, "https://gateway.example/portal/auth/");
        try {
            URI uri = new URI(resolved);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                throw new IllegalStateException("Resolved AC address has no host");
            }
            StringBuilder origin = new StringBuilder(String.valueOf(uri.getScheme()).toLowerCase(Locale.US))
                    .append("://").append(host);
            if (uri.getPort() != -1) origin.append(':').append(uri.getPort());
            return new AcEndpoints(resolved, origin.toString(), host);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Resolved AC address is not a valid URI", e);
        }
    }

    public static AcEndpoints fallback() {
        // With no configured address, resolve falls back to the built-in one.
        return fromAuthUrl(null);
    }

    public String authUrl() { return authUrl; }
    public String updateQueryUrl() { return origin + UPDATE_QUERY_PATH; }
    public String detectUrl() { return origin + DETECT_PATH; }
    public String captivePortalApiUrl() { return origin + CAPPORT_PATH; }
    public String acHost() { return host; }
}
