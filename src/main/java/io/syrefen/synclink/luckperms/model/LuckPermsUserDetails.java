package io.syrefen.synclink.luckperms.model;

import java.util.Set;

/**
 * Data record encapsulating user details queried from LuckPerms.
 * 
 * @param primaryGroup Primary group name
 * @param additionalGroups Set of inherited groups excluding the primary group
 * @param inheritedGroups Set of all inherited group names
 * @param prefix Player prefix
 * @param suffix Player suffix
 */
public record LuckPermsUserDetails(
        String primaryGroup,
        Set<String> additionalGroups,
        Set<String> inheritedGroups,
        String prefix,
        String suffix
) {
    public static LuckPermsUserDetails defaultDetails() {
        // Fallback used when lookup fails: the player appears as "default" only, with no extra
        // groups and empty prefix and suffix.
        return new LuckPermsUserDetails("default", Set.of(), Set.of("default"), "", "");
    }
}
