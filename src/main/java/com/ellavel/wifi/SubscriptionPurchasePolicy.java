package com.ellavel.wifi;

import java.util.Locale;

/** Purchase eligibility and pending-order rules for subscription plans. */
public final class SubscriptionPurchasePolicy {
    private SubscriptionPurchasePolicy() {
    }

    public static final class Pending {
        public final String requestId;
        public final long planId;
        public final String acId;

        private Pending(String requestId, long planId, String acId) {
            this.requestId = requestId;
            this.planId = planId;
            this.acId = acId;
        }

        /**
         * Stores an absent ac-id as an empty string; restore maps an empty value back to a null
         * ac-id.
         */
        public String storedAcId() {
            return acId == null ? "" : acId;
        }
    }

    public static final class Source {
        public final boolean allowed;
        public final String acId;

        private Source(boolean allowed, String acId) {
            this.allowed = allowed;
            this.acId = acId;
        }
    }

    /** An absent backend capability remains public, but an explicit false denies the flow. */
    public static boolean allowPublicPurchase(Object output) {
        // Anything other than a Boolean, including null or the string "false", counts as absent
        // and allows the purchase.
        return !(output instanceof Boolean) || ((Boolean) output).booleanValue();
    }

    /** Normalizes an ac-id to lowercase, colon-separated six-byte form, or null if malformed. */
    public static String normalizeAcId(String input) {
        if (input == null) {
            return null;
        }
        // Hyphens become colons, so "AA-BB-CC-DD-EE-FF" becomes "aa:bb:cc:dd:ee:ff"; any other
        // separator or length yields null.
        String normalized = input.toLowerCase(Locale.US).replace('-', ':');
        return normalized.matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}") ? normalized : null;
    }

    /**
     * Restores only a valid pending request. A present ac-id must already be in normalized form;
     * otherwise the whole order is rejected.
     */
    public static Pending restore(String orderId, long planId, String acId) {
        if (!TestPaymentPolicy.isPendingRequest(orderId, planId)) {
            return null;
        }
        if (acId == null || acId.isEmpty()) {
            return new Pending(orderId, planId, null);
        }
        String normalized = normalizeAcId(acId);
        // An uppercase or hyphenated stored value differs from its normalized form, so the order
        // is rejected rather than corrected.
        if (acId.equals(normalized)) {
            return new Pending(orderId, planId, normalized);
        }
        return null;
    }

    /** Creates a pending order, rejecting an ac-id that cannot be normalized. */
    public static Pending create(String orderId, long planId, String acId) {
        String normalized = normalizeAcId(acId);
        // A null ac-id creates an order without one; only a non-null value that fails to normalize
        // is rejected.
        if (acId != null && normalized == null) {
            return null;
        }
        return restore(orderId, planId, normalized);
    }

    /** A pending order's ac-id takes precedence over the confirmed one. */
    public static Source selectSource(Pending pending, String confirmedAcId,
            boolean allowMissingAcId) {
        if (pending != null) {
            // A pending order is always allowed, even with a null ac-id, whatever allowMissingAcId
            // says.
            return new Source(true, pending.acId);
        }
        String normalized = normalizeAcId(confirmedAcId);
        boolean allowed = normalized != null || allowMissingAcId;
        return new Source(allowed, normalized);
    }

    /** An attempt may start once the listener is ready or rediscovery is due. */
    public static boolean canAttempt(boolean listenerReady, boolean rediscoveryDue) {
        return listenerReady || rediscoveryDue;
    }
}
