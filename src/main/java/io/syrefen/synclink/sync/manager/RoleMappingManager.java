/*
 * Gives read access to the role mappings held in the configuration. Each call fetches the current
 * RoleConfig from the ConfigManager and passes it rank-to-role lookups, role-to-rank lookups and
 * requests for the full list, so results follow the most recently loaded configuration.
 */
package io.syrefen.synclink.sync.manager;

import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.config.RoleConfig;

import java.util.List;
import java.util.Optional;

public class RoleMappingManager {

    private final ConfigManager configManager;

    public RoleMappingManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public RoleConfig getRoleConfig() {
        return configManager.getRoleConfig();
    }

    public Optional<String> getDiscordRoleId(String minecraftRank) {
        return getRoleConfig().getDiscordRoleId(minecraftRank);
    }

    public Optional<String> getMinecraftRank(String discordRoleId) {
        return getRoleConfig().getMinecraftRank(discordRoleId);
    }

    public List<RoleConfig.RoleMapping> getAllMappings() {
        return getRoleConfig().roleMappings();
    }
}
