/*
 * Decides whether a string is an acceptable AC portal address, and picks the live address or a
 * fallback. isValid screens raw characters first. It then parses the URI and requires an absolute
 * https URL with a checked host and no user info, query, fragment or empty port.
 */
package com.ellavel.wifi.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class AcPortalAddress {

    /**
     * Matches percent-escapes of bytes 0x00–0x20 and 0x7F, in either letter case.
     */
    private static final Pattern ENCODED_CONTROL =
            Pattern.compile("%(?:0[0-9a-f]|1[0-9a-f]|20|7f)", Pattern.CASE_INSENSITIVE);

    private AcPortalAddress() {}

    public static String resolve(String live, String fallback) {
        // A valid live address wins; otherwise the fallback is used, and if neither is valid an
        // IllegalArgumentException is thrown.
        if (isValid(live)) return live;
        if (isValid(fallback)) return fallback;
        throw new IllegalArgumentException("A valid built-in AC portal address is required");
    }

    public static boolean isValid(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > 2048
                || ENCODED_CONTROL.matcher(raw).find()) return false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)
                    || Character.isISOControl(c) || c == '\\') return false;
        }
        try {
            URI uri = new URI(raw);
            String host = uri.getHost();
            String authority = uri.getRawAuthority();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque()
                    || host == null || !validHost(host) || authority == null
                    || authority.endsWith(":") || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return false;
            if (uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)) return false;
            return true;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    private static boolean validHost(String host) {
        // Bracketed IPv6 literals pass unless they carry a % zone id.
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.indexOf('%') == -1;
        }
        if (host.matches("[0-9.]+")) {
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) return false;
            for (String part : parts) {
                if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
            }
            return true;
        }
        // One trailing dot is dropped. What remains must be labels of 1 to 63 letters, digits or
        // inner hyphens, at most 253 characters in all.
        String dns = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        return dns.length() <= 253 && dns.matches(
                "(?i)[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"
                        + "(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*");
    }
}
