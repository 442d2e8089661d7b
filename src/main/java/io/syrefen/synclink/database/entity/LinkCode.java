/*
 * Holds a verification code tied to a player UUID, with creation and expiry times and a used flag.
 * The constructor rejects a missing code or UUID and fills in missing timestamps, and isExpired
 * compares the expiry against the current clock.
 */
package io.syrefen.synclink.database.entity;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * Immutable entity representing a temporary verification code.
 * 
 */
public record LinkCode(
        String code,
        UUID uuid,
        Timestamp createdAt,
        Timestamp expiresAt,
        boolean used) {
    public LinkCode(String code, UUID uuid, Timestamp createdAt,
            Timestamp expiresAt, boolean used) {
        if (code == null || code.isEmpty())
            throw new IllegalArgumentException("Verification code cannot be null or empty");
        if (uuid == null)
            throw new IllegalArgumentException("UUID cannot be null");
        if (createdAt == null)
            createdAt = new Timestamp(System.currentTimeMillis());
        // A missing expiry becomes 300000 ms (5 × 60 × 1000) after now, not after createdAt, so a
        // supplied old createdAt does not shorten it.
        if (expiresAt == null)
            expiresAt = new Timestamp(System.currentTimeMillis() + 5 * 60 * 1000L);

        this.code = code;
        this.uuid = uuid;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.used = used;
    }

    public boolean isExpired() {
        // Strictly greater, so at exactly the expiry millisecond the code still counts as valid.
        return System.currentTimeMillis() > this.expiresAt.getTime();
    }

}
