/*
 * Holds the rank-to-Discord-role mappings from roles.yml and looks them up in either direction.
 * Ranks are normalised to trimmed lowercase and role IDs are trimmed when each mapping is built.
 * When a rank or ID appears more than once, the first match in list order is returned.
 */
package io.syrefen.synclink.config;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public record RoleConfig(List<RoleMapping> roleMappings) {

    public RoleConfig {
        // Exposes a read-only view of the given list; null becomes an empty list, so callers never
        // receive null.
        roleMappings = roleMappings != null ? Collections.unmodifiableList(roleMappings) : Collections.emptyList();
    }

    public record RoleMapping(String minecraftRank, String discordRoleId) {
        public RoleMapping {
            // Null inputs become empty strings, so the lookup methods never meet a null field.
            minecraftRank = minecraftRank != null ? minecraftRank.trim().toLowerCase() : "";
            discordRoleId = discordRoleId != null ? discordRoleId.trim() : "";
        }
    }

    /**
     * Matches ignoring case but does not trim the argument, so " Admin" does not match the stored
     * "admin". Null or empty input returns empty.
     */
    public Optional<String> getDiscordRoleId(String minecraftRank) {
        if (minecraftRank == null || minecraftRank.isEmpty()) {
            return Optional.empty();
        }
        return roleMappings.stream()
                .filter(mapping -> mapping.minecraftRank().equalsIgnoreCase(minecraftRank))
                .map(RoleMapping::discordRoleId)
                .findFirst();
    }

    /**
     * Compares role IDs exactly, so the caller must pass an ID without surrounding spaces to match
     * the trimmed stored value.
     */
    public Optional<String> getMinecraftRank(String discordRoleId) {
        if (discordRoleId == null || discordRoleId.isEmpty()) {
            return Optional.empty();
        }
        return roleMappings.stream()
                .filter(mapping -> mapping.discordRoleId().equals(discordRoleId))
                .map(RoleMapping::minecraftRank)
                .findFirst();
    }
}
