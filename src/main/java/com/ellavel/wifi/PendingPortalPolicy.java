/*
 * Chooses how to treat the captive portal after a purchase. CONNECT covers no purchase, a negative
 * window, a missing or different user, or a purchase that is not within the window. Inside the
 * window, the result is REFRESH on a verified portal SSID with a supported network, and RECONNECT
 * otherwise.
 */
package com.ellavel.wifi;

/** 根据购买时间和用户决定 portal 的处理方式。 */
final class PendingPortalPolicy {
    enum Action { CONNECT, REFRESH, RECONNECT }

    private PendingPortalPolicy() {
    }

    static Action action(
            long purchasedAtMillis,
            boolean verifiedPortalSsid,
            boolean supportedAndroidNetwork,
            String purchasedUserId,
            String currentUserId,
            long nowMillis,
            long windowMillis) {
        if (purchasedAtMillis <= 0L || windowMillis < 0L
                || purchasedUserId == null || currentUserId == null
                || !purchasedUserId.equals(currentUserId)) {
            return Action.CONNECT;
        }
        long age = nowMillis - purchasedAtMillis;
        // A negative age (purchase time after now) is rejected; for example, purchased at 10 000
        // and now 40 000 with a window of 60 000 gives age 30 000, which is inside the window.
        if (age < 0L || age > windowMillis) {
            return Action.CONNECT;
        }
        return verifiedPortalSsid && supportedAndroidNetwork
                ? Action.REFRESH : Action.RECONNECT;
    }
}
