/*
 * Static checks used when handling incoming calls. A call id must look like a UUID. A ring counts
 * as fresh only inside a fixed window after it was created. An action is trusted only when nonces
 * match, before expiry, and while the call is not closed. A fixed set of status strings counts as
 * withdrawing the ring.
 */
package com.zalvoto.app;

import java.util.regex.Pattern;

final class McIncomingCallPolicy {
    static final long RING_TTL_MS = 90_000L;

    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
    );

    static boolean validId(String value) {
        return value != null && UUID.matcher(value).matches();
    }

    static boolean fresh(String callId, long createdAt, long now) {
        return validId(callId)
                && createdAt > 0L
                && createdAt <= now + 5_000L
                && now < createdAt + RING_TTL_MS;
    }

    static boolean trusted(
            String callId,
            String nonce,
            String storedNonce,
            long expiresAt,
            long now,
            boolean closed
    ) {
        return validId(callId)
                && !closed
                && now < expiresAt
                && storedNonce != null
                && storedNonce.length() >= 32
                && storedNonce.equals(nonce);
    }

    static boolean isWithdrawal(String status) {
        return "accepted".equals(status)
                || "declined".equals(status)
                || "ended".equals(status)
                || "missed".equals(status)
                || "canceled".equals(status)
                || "no_answer".equals(status)
                || "failed".equals(status)
                || "busy".equals(status);
    }
}
