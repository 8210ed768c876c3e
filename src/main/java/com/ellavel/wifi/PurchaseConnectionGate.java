/*
 * Tracks one purchase at a time, from arm() through a verified status to a single consumeIfReady()
 * that lets a portal refresh proceed. arm() records the purchase and ignores a repeat of the last
 * user and request-id pair. A status for another user, an unverified payment or a portal form for
 * another user drops the pending purchase. cancelPending() keeps the last pair so the same request
 * cannot be armed again, while reset() forgets that pair as well.
 */
package com.ellavel.wifi;

/**
 * Handoff from purchase polling to portal refresh.  A purchase request becomes eligible only once;
 * if its status is not verified for the same user, a different user must not inherit it.
 */
final class PurchaseConnectionGate {
    private String lastUserId;
    private String lastPurchaseRequestId;
    private String pendingUserId;
    private boolean ready;

    boolean arm(String purchasedUserId, String purchaseRequestId) {
        if (isBlank(purchasedUserId) || isBlank(purchaseRequestId)) {
            return false;
        }
        // Only the last pair is remembered: arming A/r1, then B/r2, then A/r1 again succeeds
        // because the last pair is now B/r2.
        if (purchasedUserId.equals(lastUserId) && purchaseRequestId.equals(lastPurchaseRequestId)) {
            return false;
        }
        lastUserId = purchasedUserId;
        lastPurchaseRequestId = purchaseRequestId;
        pendingUserId = purchasedUserId;
        ready = false;
        return true;
    }

    void onVerifiedStatus(String statusUserId, boolean paymentVerified) {
        if (pendingUserId == null) {
            return;
        }
        if (pendingUserId.equals(statusUserId) && paymentVerified) {
            ready = true;
        } else {
            cancelPending();
        }
    }

    boolean consumeIfReady(String portalUserId, boolean activeForm) {
        if (pendingUserId == null) {
            return false;
        }
        if (!pendingUserId.equals(portalUserId)) {
            cancelPending();
            return false;
        }
        // Returns true at most once per arm(), since cancelPending() clears the pending user and a
        // second call then returns false.
        if (ready && activeForm) {
            cancelPending();
            return true;
        }
        return false;
    }

    void cancelPending() {
        pendingUserId = null;
        ready = false;
    }

    void reset() {
        cancelPending();
        lastUserId = null;
        lastPurchaseRequestId = null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
