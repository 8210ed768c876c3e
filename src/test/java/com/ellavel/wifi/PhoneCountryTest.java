/*
 * Checks how PhoneCountry validates its dialling rules, falls back for the display code and
 * localized names, builds user ids and recognizes its own ids. country() fixes the name and
 * example arguments, so each test varies only the code, dial code, display code and allowed
 * lengths.
 */
package com.ellavel.wifi;

import static org.junit.Assert.*;

import org.junit.Test;

public class PhoneCountryTest {
    private static PhoneCountry country(String code, String dial, String display, int... lengths) {
        return new PhoneCountry(code, dial, display, "\u83ab", " Mozambique ", "", "84 123 4567", lengths);
    }

    private static final PhoneCountry MZ = country("MZ", "258", "+258", 9);

    @Test public void constructorRejectsMalformedRules() {
        // Each row breaks one rule. The code must be two uppercase letters and not null. The dial
        // code must be exactly three digits with no plus. The lengths must be a non-empty
        // ascending array no higher than 15.
        Object[][] bad = {{"mz", "258", new int[] {9}}, {"MOZ", "258", new int[] {9}}, {null, "258", new int[] {9}},
                {"MZ", "25", new int[] {9}}, {"MZ", "2580", new int[] {9}}, {"MZ", "+25", new int[] {9}},
                {"MZ", "258", null}, {"MZ", "258", new int[0]}, {"MZ", "258", new int[] {9, 3}},
                {"MZ", "258", new int[] {16}}};
        for (Object[] b : bad)
            assertThrows(IllegalArgumentException.class, () -> country((String) b[0], (String) b[1], "+258", (int[]) b[2]));
        assertTrue(country("MZ", "258", null, 4, 15).isValidNational("1234"));
    }

    @Test public void displayCodeAndNamesFallBack() {
        // A display code is kept only in a plus form such as "+1". "258" lacks the plus and
        // "+1234" is refused, so both fall back to "+" followed by the dial code.
        assertEquals("+1", country("MZ", "258", "+1", 9).displayDialCode);
        assertEquals("+258", country("MZ", "258", "258", 9).displayDialCode);
        assertEquals("+258", country("MZ", "258", "+1234", 9).displayDialCode);
        // An en-US locale gets the trimmed English name, and pt-MZ gets the country code. A null
        // or unlisted locale gets the first name.
        assertEquals("Mozambique", MZ.name("en-US"));
        assertEquals("MZ", MZ.name("pt-MZ"));
        assertEquals("\u83ab", MZ.name(null));
        assertEquals("\u83ab", MZ.name("fr-FR"));
    }

    @Test public void nationalNumberAllowsOnlySpacesParenthesesAndHyphens() {
        // Only spaces, parentheses and hyphens are ignored, so a plus or a dot rejects the number.
        // The digit count must be an allowed length: 8 and 10 digits fail against {9}.
        assertTrue(MZ.isValidNational("84 123-4567"));
        assertTrue(MZ.isValidNational("(84) 123 4567"));
        assertFalse(MZ.isValidNational("+841234567"));
        assertFalse(MZ.isValidNational("84.1234567"));
        assertFalse(MZ.isValidNational("84123456"));
        assertFalse(MZ.isValidNational("8412345678"));
        assertFalse(MZ.isValidNational(null));
        assertTrue(country("MZ", "258", null, 8, 10).isValidNational("8412345678"));
    }

    @Test public void allowedLengthsAreCopied() {
        int[] lengths = {9};
        PhoneCountry copy = country("MZ", "258", null, lengths);
        lengths[0] = 8;
        assertTrue(copy.isValidNational("841234567"));
        assertFalse(copy.isValidNational("84123456"));
    }

    @Test public void userIdIsDialCodePlusDigitsAndOwnershipChecksBoth() {
        // userId strips the separators and prefixes the dial code, and null gives the bare dial
        // code. ownsUserId needs that prefix, digits only and an allowed length after it.
        assertEquals("258841234567", MZ.userId("84 123-4567"));
        assertEquals("258", MZ.userId(null));
        assertTrue(MZ.ownsUserId("258841234567"));
        assertFalse(MZ.ownsUserId("259841234567"));
        assertFalse(MZ.ownsUserId("25884123456"));
        assertFalse(MZ.ownsUserId("258+84123456"));
        assertFalse(MZ.ownsUserId(null));
    }
}
