/*
 * Checks whether the standard or the business WhatsApp package is installed and feeds that result
 * to OtpChannelChoice.defaultChannel to choose the default one-time-code channel.
 */
package com.ellavel.wifi;

import android.content.Context;
import android.content.pm.PackageManager;

final class WhatsAppInstallation {
    private static final String MESSENGER = "com.whatsapp";
    private static final String BUSINESS = "com.whatsapp.w4b";

    private WhatsAppInstallation() {}

    static boolean isInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return hasPackage(packageManager, MESSENGER) || hasPackage(packageManager, BUSINESS);
    }

    static OtpChannelChoice.Channel preferredOtpChannel(
            Context context,
            boolean allowSms,
            boolean whatsAppSupported
    ) {
        return OtpChannelChoice.defaultChannel(isInstalled(context), whatsAppSupported, allowSms);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     */
    private static boolean hasPackage(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
