package io.syrefen.synclink.linking;

import java.util.UUID;

/**
 * Session State record containing metadata of an active pending verification code.
 */
public record LinkSession(
        UUID uuid,
        String code,
        long createdAtMs,
        long expiresAtMs
) {
    /**
     * Strictly greater than, so a session is still valid at exactly expiresAtMs.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAtMs;
    }
}
