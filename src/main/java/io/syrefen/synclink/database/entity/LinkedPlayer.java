/*
 * Holds one player's link between a UUID and a Discord ID, with both names and three timestamps.
 * The compact constructor requires both IDs, replaces missing names with "Unknown" and fills in
 * missing times.
 */
package io.syrefen.synclink.database.entity;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * Immutable record designed for database rows or entity mapping.
 * 
 */
public record LinkedPlayer(
        UUID uuid,
        String minecraftUsername,
        String discordId,
        String discordUsername,
        Timestamp linkedAt,
        Timestamp lastSync,
        Timestamp lastSeen) {
    public LinkedPlayer {
        if (uuid == null)
            throw new IllegalArgumentException("UUID cannot be null");
        if (minecraftUsername == null)
            minecraftUsername = "Unknown";
        if (discordId == null)
            throw new IllegalArgumentException("Discord ID cannot be null");
        if (discordUsername == null)
            discordUsername = "Unknown";
        if (linkedAt == null)
            linkedAt = new Timestamp(System.currentTimeMillis());
        // Missing lastSync and lastSeen take linkedAt after its own default is applied, so a fresh
        // record holds the same Timestamp object in all three fields.
        if (lastSync == null)
            lastSync = linkedAt;
        if (lastSeen == null)
            lastSeen = linkedAt;
    }
}
