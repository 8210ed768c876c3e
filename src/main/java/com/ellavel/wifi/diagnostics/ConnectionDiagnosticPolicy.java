/*
 * Holds the Android-free rules behind the diagnostics journal and response sanitizer. They decide
 * which queued records are kept, whether a queued record belongs to the signed-in account, how an
 * HTTP status is classed, and how free text is masked. scrub runs a fixed sequence of regex passes
 * and uses isSensitiveKey to rename sensitive quoted keys first, so the generic SECRET pass then
 * masks their values. Every member is static and no mutable state is kept.
 */
package com.ellavel.wifi.diagnostics;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Security decisions for connection diagnostics, isolated from Android APIs. */
public final class ConnectionDiagnosticPolicy {
    /**
     * Seven days in milliseconds; isFresh rejects records older than this.
     */
    public static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * newestFreshIndices keeps at most this many fresh records, preferring the newest.
     */
    public static final int MAX_QUEUE = 200;
    public static final int BATCH_SIZE = 20;
    /**
     * nextEventSequence stops at this count, so one attempt records at most 100 events.
     */
    public static final int MAX_EVENTS_PER_ATTEMPT = 100;
    public static final long RETRY_MS = 60000L;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern ESCAPED_UNICODE =
            Pattern.compile("\\\\u([0-9a-fA-F]{4})");
    /**
     * Captures the body of a double-quoted string followed by ':' or '=', honoring backslash
     * escapes, so an escaped quote does not end the key early.
     */
    private static final Pattern QUOTED_KEY =
            Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*[:=]");
    /**
     * Matched as whole names against a key that has been lowercased and stripped to a-z and 0-9,
     * so 'API_KEY' and 'apiKey' both compare as 'apikey'.
     */
    private static final String SENSITIVE_NAMES =
            "password|passwordconfirmation|currentpassword|newpassword|"
            + "newpasswordconfirmation|pass|pwd|passwd|passphrase|token|"
            + "accesstoken|refreshtoken|idtoken|csrftoken|xsrftoken|"
            + "sessiontoken|remembertoken|bearertoken|bearer|jwt|challengetoken|"
            + "apitoken|apikey|xapikey|ackey|xackey|sharedkey|acsharedkey|"
            + "privatekey|encryptionkey|signingkey|auth|"
            + "authentication|authkey|authorization|proxyauthorization|cookie|"
            + "setcookie|secret|secretkey|clientsecret|clientassertion|"
            + "authorizationcode|signature|credential|"
            + "credentials|totp|totpsecret|totpcode|otp|otpcode|"
            + "verificationcode|captchaoutput|challenge|pin|pincode|otpauthuri|"
            + "setupuri|totpsetupuri|qrcode|recoverycode|recoverycodes|"
            + "recoverykey|backupcode|backupcodes|key";
    /**
     * Group 1 keeps an optionally quoted sensitive key plus its ':' or '=' separator, and the
     * value after it is replaced. That value is a quoted string, an unterminated quote running to
     * end of line, or a run up to whitespace, comma or '}'.
     */
    private static final Pattern SECRET =
            Pattern.compile("(?i)([\"']?(?:[a-z0-9_-]*(?:password|passwd|passphrase|token|secret|authorization|cookie|totp|otp|pin|key)|"
                    + "auth|authentication|credentials?|jwt|bearer|challenge|verification_code|captcha_output|"
                    + "signature|setup_uri|otpauth_uri|otp_auth_uri|totp_setup_uri|qr_code|"
                    + "recovery_codes?|backup_codes?|pass|pwd)[\"']?\\s*[:=]\\s*)(?:"
                    + "\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|\"[^\\n]*$|'[^\\n]*$|[^\\s,}]+)");

    private ConnectionDiagnosticPolicy() {}

    /**
     * Matches only when the queued owner is 4 to 18 digits, equals the current account, and a
     * non-empty token exists.
     */
    public static boolean matchesOwner(String queued, String current, String token) {
        return queued != null && queued.matches("[0-9]{4,18}") && queued.equals(current)
                && token != null && !token.isEmpty();
    }

    /** Return queue positions to retain, oldest first, bounded to the newest fresh records. */
    public static List<Integer> newestFreshIndices(long[] storedAt, long now) {
        List<Integer> fresh = new ArrayList<Integer>();
        for (int i = 0; i < storedAt.length; i++) if (isFresh(storedAt[i], now)) fresh.add(i);
        return new ArrayList<Integer>(fresh.subList(Math.max(0, fresh.size() - MAX_QUEUE), fresh.size()));
    }

    /**
     * A rejection is charged to an event only when the request carried exactly one, so a larger
     * batch is never discarded here.
     */
    public static boolean discardRejectedEvent(boolean trusted, int status, int requested) {
        return requested == 1 && isPermanentFailure(trusted, status);
    }

    /**
     * Null gives "" and any PEM private key header excludes the whole text. Key renaming must run
     * before the SECRET pass, or renamed keys would not be masked.
     */
    public static String scrub(String input) {
        if (input == null) return "";
        if (Pattern.compile("-----BEGIN(?: [A-Z0-9]+)* PRIVATE KEY-----", Pattern.CASE_INSENSITIVE)
                .matcher(input).find()) return "[excluded]";
        // Rename quoted keys with sensitive names so their values are masked below.
        Matcher keys = QUOTED_KEY.matcher(input);
        StringBuffer safe = new StringBuffer();
        // Each sensitive key becomes "token":, for example '"client_secret" = "x"' turns into
        // '"token": "x"', and SECRET later turns that into '"token": [excluded]'. quoteReplacement
        // keeps '$' or '\' in kept keys literal.
        while (keys.find()) {
            String key = keys.group(1);
            keys.appendReplacement(safe, Matcher.quoteReplacement(
                    isSensitiveKey(decodeUnicode(key))
                    ? "\"token\":" : keys.group()));
        }
        keys.appendTail(safe);
        String scrubbed = safe.toString()
                .replaceAll("(?i)(Bearer|Basic)\\s+[A-Za-z0-9._~+/=-]+", "$1 [excluded]")
                .replaceAll("(?im)((?:proxy-)?authorization\\s*:\\s*)[^\\r\\n]*", "$1[excluded]")
                .replaceAll("(?im)((?:set-)?cookie\\s*:\\s*)[^\\r\\n]*", "$1[excluded]");
        scrubbed = SECRET.matcher(scrubbed).replaceAll("$1[excluded]");
        scrubbed = scrubbed.replaceAll("(?i)(https?://)[^/@\\s]+:[^/@\\s]+@", "$1[excluded]@")
                .replaceAll("(https?://[^\\s?#]+)\\?[^\\s]*", "$1?[excluded]");
        // Control characters other than tab, newline and carriage return become spaces.
        return scrubbed.replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]", " ");
    }

    private static String decodeUnicode(String value) {
        Matcher matcher = ESCAPED_UNICODE.matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    /**
     * Unicode escapes are decoded, then the key is URL-decoded until stable and lowercased. Both
     * the compacted whole key and each square-bracket segment are checked, so 'data[key]' is
     * caught through its 'key' segment.
     */
    public static boolean isSensitiveKey(String key) {
        if (key == null) return false;
        String value = decodeUnicode(key);
        // Repeatedly decode so nested percent escaping cannot hide a sensitive key.
        try {
            // If a key still changes at the 128th decoding round, it is treated as sensitive
            // rather than left partly encoded.
            for (int i = 0; i < 128; i++) {
                String decoded = URLDecoder.decode(value, "UTF-8");
                if (decoded.equals(value)) break;
                if (i == 127) return true;
                value = decoded;
            }
        } catch (Exception ignored) {
            // Keep best-effort behavior when percent sequences are malformed.
        }
        value = value.toLowerCase(Locale.US);
        String compact = value.replaceAll("[^a-z0-9]", "");
        if (isSensitiveCompact(compact)) return true;
        for (String part : value.split("[\\[\\]]+"))
            if (isSensitiveCompact(part.replaceAll("[^a-z0-9]", ""))) return true;
        return false;
    }

    /**
     * Combines an exact match against the name list with suffix families; for example 'wifipin'
     * ends with 'pin', while bare 'key' is caught only by the exact list.
     */
    private static boolean isSensitiveCompact(String compact) {
        if (compact.matches(SENSITIVE_NAMES)) return true;
        return compact.endsWith("password") || compact.endsWith("passwd")
            || compact.endsWith("passphrase") || compact.endsWith("token")
            || compact.endsWith("secret") || compact.endsWith("totp")
            || compact.endsWith("otp") || compact.endsWith("cookie")
            || compact.endsWith("authorization") || compact.endsWith("pin")
            || compact.endsWith("setupuri") || compact.endsWith("otpauthuri")
            || compact.endsWith("sharedkey") || compact.endsWith("privatekey")
            || compact.endsWith("apikey");
    }

    /**
     * Truncates at whole code points so a multibyte character is never split; 'aé' with maxBytes 2
     * gives 'a' because 'é' needs 2 bytes.
     */
    public static String limitUtf8(String input, int maxBytes) {
        if (input == null || maxBytes <= 0) return "";
        if (input.getBytes(UTF8).length <= maxBytes) return input;
        StringBuilder builder = new StringBuilder();
        int used = 0;
        for (int offset = 0; offset < input.length();) {
            int code = input.codePointAt(offset);
            String piece = new String(Character.toChars(code));
            int size = piece.getBytes(UTF8).length;
            if (used + size > maxBytes) break;
            builder.append(piece);
            used += size;
            offset += Character.charCount(code);
        }
        return builder.toString();
    }

    /**
     * The time must be positive and not after now; an age of exactly MAX_AGE_MS still counts as
     * fresh.
     */
    public static boolean isFresh(long storedAt, long now) {
        return storedAt > 0L && now >= storedAt && now - storedAt <= MAX_AGE_MS;
    }

    /**
     * Only a trusted 4xx is permanent; 401, 408 and 429 are excluded, so callers treat them as
     * retryable.
     */
    public static boolean isPermanentFailure(boolean trusted, int status) {
        return trusted && status >= 400 && status < 500
            && status != 401 && status != 408 && status != 429;
    }

    public static boolean mayDeliverUi(boolean cancelled, int requestId, int currentId) {
        return !cancelled && requestId == currentId;
    }

    /**
     * Returns current+1 for 0..99 and -1 otherwise, so sequence numbers run 1..100.
     */
    public static int nextEventSequence(int current) {
        return current >= 0 && current < MAX_EVENTS_PER_ATTEMPT ? current + 1 : -1;
    }
}
