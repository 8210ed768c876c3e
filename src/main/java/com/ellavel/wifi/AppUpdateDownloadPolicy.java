package com.ellavel.wifi;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure checks behind AppUpdateDownload: progress, target validity, file names and signers. */
final class AppUpdateDownloadPolicy {
    private static final String MD5_PATTERN = "[a-f0-9]{32}";

    private AppUpdateDownloadPolicy() {
    }

    /**
     * Rounds down and stays within 0..100; an unknown or zero total gives 0. Example: 1 of 3
     * bytes gives 33.
     */
    static int percent(long downloaded, long total) {
        if (total <= 0L || downloaded <= 0L) {
            return 0;
        }
        if (downloaded >= total) {
            return 100;
        }
        if (downloaded <= Long.MAX_VALUE / 100L) {
            return (int) (downloaded * 100L / total);
        }
        // Only for counts so large that downloaded * 100 would overflow; downloaded < total, so
        // the answer is below 100.
        return (int) Math.min(99L, downloaded / (total / 100L));
    }

    /** Callers compare the result with lowercase hex digests, so case and spaces are dropped. */
    static String normalizedMd5(String md5) {
        return md5 == null ? "" : md5.trim().toLowerCase(Locale.US);
    }

    /** A target needs an http(s) URL with a host, a positive version and size, and a real MD5. */
    static boolean validTarget(String url, int versionCode, String md5, long size) {
        return versionCode > 0 && size > 0L
                && normalizedMd5(md5).matches(MD5_PATTERN) && isHttpUrl(url);
    }

    /**
     * Only digits, hex and fixed text, so the name can never leave its directory. Throws
     * IllegalArgumentException unless versionCode is positive and md5 is 32 lowercase hex digits.
     */
    static String fileName(int versionCode, String md5) {
        if (versionCode <= 0 || md5 == null || !md5.matches(MD5_PATTERN)) {
            throw new IllegalArgumentException("Invalid update file name");
        }
        return "dola-" + versionCode + "-" + md5 + ".apk";
    }

    /**
     * True only when both sides list signers, none missing, and the two sets of certificates are
     * equal, so an update that adds or drops a signer fails.
     */
    static boolean sameSignatures(byte[][] installed, byte[][] update) {
        Set<ByteBuffer> installedSet = certificateSet(installed);
        Set<ByteBuffer> updateSet = certificateSet(update);
        return installedSet != null && updateSet != null && installedSet.equals(updateSet);
    }

    /** Null when there are no signers or one is missing. ByteBuffer compares by content. */
    private static Set<ByteBuffer> certificateSet(byte[][] certificates) {
        if (certificates == null || certificates.length == 0) {
            return null;
        }
        Set<ByteBuffer> result = new HashSet<>();
        for (byte[] certificate : certificates) {
            if (certificate == null) {
                return null;
            }
            result.add(ByteBuffer.wrap(certificate));
        }
        return result;
    }

    private static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && host != null && !host.isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
