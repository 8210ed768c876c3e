package com.ellavel.wifi;

/** Which stored payment requests are still worth asking the server about. */
final class TestPaymentPolicy {
    private TestPaymentPolicy() {
    }

    /** A usable (non-blank) order id and a positive plan id. */
    static boolean isPendingRequest(String orderId, long planId) {
        return orderId != null && !orderId.trim().isEmpty() && planId > 0L;
    }
}
