/*
 * Holds one country's dialing rules for login phone numbers and turns national input into a user
 * id, which is the three-digit dial code followed by the national digits. The constructor rejects
 * malformed codes or lengths and copies the allowed-lengths array. isValidNational() checks typed
 * input, and ownsUserId() applies the same check to stored user ids.
 */
package com.ellavel.wifi;

/** Immutable login-country rule. */
public final class PhoneCountry {
    public final String countryCode;
    public final String dialCode;
    public final String displayDialCode;
    public final String nameZh;
    public final String nameEn;
    public final String namePt;
    public final String example;
    private final int[] phoneLengths;

    public PhoneCountry(
            String countryCode,
            String dialCode,
            String displayDialCode,
            String nameZh,
            String nameEn,
            String namePt,
            String example,
            int[] phoneLengths) {
        // The dial code must be exactly three digits, which ownsUserId() relies on when stripping
        // it; each allowed length must be 4 to 15.
        if (countryCode == null || !countryCode.matches("[A-Z]{2}")
                || dialCode == null || !dialCode.matches("[0-9]{3}")
                || phoneLengths == null || phoneLengths.length == 0) {
            throw new IllegalArgumentException("Invalid login country");
        }
        for (int length : phoneLengths) {
            if (length < 4 || length > 15) {
                throw new IllegalArgumentException("Invalid national phone length");
            }
        }
        this.countryCode = countryCode;
        this.dialCode = dialCode;
        // A display code such as "+258" is kept; null or any other form, such as "258", becomes
        // "+" followed by dialCode.
        this.displayDialCode = displayDialCode != null
                        && displayDialCode.matches("\\+[0-9]{1,3}")
                ? displayDialCode : "+" + dialCode;
        this.nameZh = nonEmpty(nameZh, countryCode);
        this.nameEn = nonEmpty(nameEn, countryCode);
        this.namePt = nonEmpty(namePt, countryCode);
        this.example = example == null ? "" : example;
        this.phoneLengths = phoneLengths.clone();
    }

    /**
     * "pt-MZ" gives the Portuguese name, "en-US" the English one, and any other value, including
     * null, the Chinese one.
     */
    public String name(String locale) {
        if ("pt-MZ".equals(locale)) {
            return namePt;
        }
        return "en-US".equals(locale) ? nameEn : nameZh;
    }

    public String normalizeNational(String input) {
        return input == null ? "" : input.replaceAll("[^0-9]", "");
    }

    /**
     * Only digits, spaces, parentheses and hyphens are allowed: the digit-only form and the
     * separator-stripped form must have the same length, so "84 123-4567" passes while "+84…" or
     * "84.123" fail. The digit count must then match one of the allowed lengths; null becomes "",
     * which never matches because each length is at least 4.
     */
    public boolean isValidNational(String input) {
        String digits = normalizeNational(input);
        String blankless = input == null
                ? "" : input.replaceAll("[ ()-]", "");
        if (digits.length() != blankless.length()) {
            return false;
        }
        for (int length : phoneLengths) {
            if (digits.length() == length) {
                return true;
            }
        }
        return false;
    }

    public String userId(String nationalInput) {
        return dialCode + normalizeNational(nationalInput);
    }

    /**
     * With dialCode "258" and userId "258841234567", the remainder "841234567" is validated.
     */
    public boolean ownsUserId(String userId) {
        return userId != null && userId.startsWith(dialCode)
                && isValidNational(userId.substring(dialCode.length()));
    }

    /**
     * True when a non-empty draft differs from the current user id, including when the current id
     * is null.
     */
    static boolean shouldClearDraftAfterRefresh(
            String userIdDraft,
            String currentUserId) {
        return userIdDraft != null && !userIdDraft.isEmpty()
                && !userIdDraft.equals(currentUserId);
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
