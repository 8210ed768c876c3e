/*
 * Chooses the delivery channel for a login one-time code from three availability flags: WhatsApp
 * needs both installed and verified, and SMS needs entitlement. select() keeps a requested channel
 * only when it is currently usable and otherwise falls back to defaultChannel(). defaultChannel()
 * prefers WhatsApp and returns null when neither channel is available, so callers must handle
 * null.
 */
package com.ellavel.wifi;

/** Pure selection rules for login OTP delivery.  Unavailable channels are never retained silently. */
final class OtpChannelChoice {
    enum Channel { WHATSAPP, SMS }

    private OtpChannelChoice() {
    }

    static Channel defaultChannel(
            boolean whatsAppInstalled,
            boolean whatsAppVerified,
            boolean smsEntitled) {
        if (whatsAppInstalled && whatsAppVerified) {
            return Channel.WHATSAPP;
        }
        if (smsEntitled) {
            return Channel.SMS;
        }
        return null;
    }

    static boolean canSelect(
            Channel channel,
            boolean whatsAppInstalled,
            boolean whatsAppVerified,
            boolean smsEntitled) {
        // A null channel yields false, so select(null, ...) returns the default choice.
        return channel == Channel.SMS
                ? smsEntitled
                : channel == Channel.WHATSAPP && whatsAppInstalled && whatsAppVerified;
    }

    static Channel select(
            Channel requested,
            boolean whatsAppInstalled,
            boolean whatsAppVerified,
            boolean smsEntitled) {
        return canSelect(requested, whatsAppInstalled, whatsAppVerified, smsEntitled)
                ? requested
                : defaultChannel(whatsAppInstalled, whatsAppVerified, smsEntitled);
    }
}
