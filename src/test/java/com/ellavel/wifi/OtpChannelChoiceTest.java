/*
 * Tests how the OTP channel is picked between WhatsApp and SMS. It covers the pure rules in
 * OtpChannelChoice and WhatsAppInstallation.preferredOtpChannel, which consults the context's
 * package manager. install() adds a package through Robolectric's shadow package manager, so
 * installed and absent cases run in one process.
 */
package com.ellavel.wifi;

import static com.ellavel.wifi.OtpChannelChoice.Channel.SMS;
import static com.ellavel.wifi.OtpChannelChoice.Channel.WHATSAPP;
import static com.ellavel.wifi.OtpChannelChoice.*;
import static com.ellavel.wifi.WhatsAppInstallation.preferredOtpChannel;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtpChannelChoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test public void whatsAppNeedsInstallAndVerificationElseSmsIfEntitled() {
        // WhatsApp is the default only when the first two flags both hold. Otherwise SMS is the
        // default when the third flag holds, and the result is null when neither condition is met.
        // canSelect applies the same test to a single channel and refuses null.
        assertEquals(WHATSAPP, defaultChannel(true, true, false));
        assertEquals(SMS, defaultChannel(true, false, true));
        assertEquals(SMS, defaultChannel(false, true, true));
        assertNull(defaultChannel(false, true, false));
        assertNull(defaultChannel(true, false, false));
        assertFalse(canSelect(null, true, true, true));
        assertFalse(canSelect(SMS, true, true, false));
        assertFalse(canSelect(WHATSAPP, false, true, true));
        assertTrue(canSelect(WHATSAPP, true, true, false));
    }

    @Test public void requestedChannelIsKeptOnlyWhileUsable() {
        // select keeps the requested channel while it is usable and otherwise takes the default.
        // WHATSAPP with the first flag false becomes SMS, and SMS without the third flag becomes
        // WHATSAPP.
        assertEquals(SMS, select(SMS, true, true, true));
        assertEquals(SMS, select(WHATSAPP, false, true, true));
        assertEquals(WHATSAPP, select(SMS, true, true, false));
        assertEquals(WHATSAPP, select(null, true, true, true));
        assertNull(select(WHATSAPP, true, false, false));
    }

    @Test public void withoutWhatsAppOnlySmsCanBePreferred() {
        assertEquals(SMS, preferredOtpChannel(context, true, true));
        assertNull(preferredOtpChannel(context, false, true));
    }

    @Test public void installedWhatsAppIsPreferredOnlyWhenSupported() {
        install("com.whatsapp");
        // With the package installed, WhatsApp is preferred only when the second flag holds.
        // (true, false) falls back to SMS, and with both flags false there is no channel.
        assertEquals(SMS, preferredOtpChannel(context, true, false));
        assertEquals(WHATSAPP, preferredOtpChannel(context, false, true));
        assertNull(preferredOtpChannel(context, false, false));
    }

    @Test public void whatsAppBusinessCountsAsInstalled() {
        install("com.whatsapp.w4b");
        assertEquals(WHATSAPP, preferredOtpChannel(context, true, true));
    }
}
