/*
 * Translates between Minecraft group names and Discord role IDs in both directions, using the
 * mappings held by RoleMappingManager. It also lists every configured role ID and group, so
 * callers can tell managed roles from unmanaged ones. Null inputs yield an empty, mutable
 * collection.
 */
package io.syrefen.synclink.sync.service;

import io.syrefen.synclink.config.RoleConfig;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.sync.manager.RoleMappingManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoleResolver {
    private final RoleMappingManager mappingManager;

    public RoleResolver(RoleMappingManager mappingManager) {
        this.mappingManager = mappingManager;
    }

    public List<Role> resolveDiscordRoles(Guild guild, Set<String> mcGroups) {
        List<Role> roles = new ArrayList<>();
        if (guild == null || mcGroups == null) return roles;
        
        for (String group : mcGroups) {
            // Groups with no mapping are skipped, and so is a mapped ID for which the guild
            // returns no role, such as a deleted role.
            mappingManager.getDiscordRoleId(group).ifPresent(roleId -> {
                Role role = guild.getRoleById(roleId);
                if (role != null) {
                    roles.add(role);
                }
            });
        }
        return roles;
    }

    public Set<String> resolveMinecraftGroups(Set<String> discordRoleIds) {
        Set<String> groups = new HashSet<>();
        if (discordRoleIds == null) return groups;
        
        for (String roleId : discordRoleIds) {
            // Role IDs without a mapping contribute nothing, and two roles mapped to one rank
            // yield that rank once, since the result is a set.
            mappingManager.getMinecraftRank(roleId).ifPresent(groups::add);
        }
        return groups;
    }

    public Set<String> getAllConfiguredDiscordRoleIds() {
        Set<String> set = new HashSet<>();
        for (RoleConfig.RoleMapping mapping : mappingManager.getAllMappings()) {
            set.add(mapping.discordRoleId());
        }
        return set;
    }

    public Set<String> getAllConfiguredMinecraftGroups() {
        Set<String> set = new HashSet<>();
        for (RoleConfig.RoleMapping mapping : mappingManager.getAllMappings()) {
            set.add(mapping.minecraftRank());
        }
        return set;
    }
}
