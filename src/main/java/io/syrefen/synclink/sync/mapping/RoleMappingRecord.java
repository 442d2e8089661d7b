/*
 * Holds one group-to-role binding and normalizes it when built: a null group or role ID becomes an
 * empty string, both are trimmed, the group is lower-cased, a missing direction becomes BOTH and a
 * missing timestamp becomes the current time.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.sync.SyncDirection;

import java.sql.Timestamp;

public record RoleMappingRecord(
        String minecraftGroup,
        String discordRoleId,
        SyncDirection direction,
        Timestamp lastUpdated
) {

    public RoleMappingRecord {
        minecraftGroup = minecraftGroup != null ? minecraftGroup.trim().toLowerCase() : "";
        discordRoleId = discordRoleId != null ? discordRoleId.trim() : "";
        if (direction == null) {
            direction = SyncDirection.BOTH;
        }
        if (lastUpdated == null) {
            lastUpdated = new Timestamp(System.currentTimeMillis());
        }
    }

    public RoleMappingRecord(String minecraftGroup, String discordRoleId) {
        this(minecraftGroup, discordRoleId, SyncDirection.BOTH, new Timestamp(System.currentTimeMillis()));
    }
}
