/*
 * Holds one sync event for a player UUID. The compact constructor requires the UUID and turns a
 * missing action into "UNKNOWN", missing details into an empty string and a missing time into now.
 */
package io.syrefen.synclink.database.entity;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * Immutable record mapped to 'sync_history' database rows.
 * 
 */
public record SyncHistory(
        long id,
        UUID uuid,
        String action,
        String details,
        Timestamp createdAt) {
    public SyncHistory {
        if (uuid == null)
            throw new IllegalArgumentException("UUID cannot be null");
        if (action == null)
            action = "UNKNOWN";
        if (details == null)
            details = "";
        if (createdAt == null)
            createdAt = new Timestamp(System.currentTimeMillis());
    }
}
