/*
 * Checks the loaded settings at startup and logs a warning for each suspicious value, without
 * changing anything or stopping the plugin. It reads config.yml through ConfigManager to check the
 * bot token, guild ID and audit channel ID. It then checks each role mapping's Discord ID and,
 * when LuckPerms is available, whether the mapped group exists. Discord IDs are checked against a
 * 17-to-20-digit pattern.
 */
package io.syrefen.synclink.config;

import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigValidator {

    /**
     * Matches only a whole string of 17 to 20 digits, so "12345" or an ID with spaces around it
     * fails.
     */
    private static final Pattern SNOWFLAKE_PATTERN = Pattern.compile("^\\d{17,20}$");

    private final ConfigManager configManager;
    private final PluginLogger logger;

    public ConfigValidator(ConfigManager configManager, PluginLogger logger) {
        this.configManager = configManager;
        this.logger = logger;
    }

    /**
     * Pass null for luckPermsManager to skip the group-existence checks; the ID format checks
     * still run.
     */
    public void validateOnStartup(LuckPermsManager luckPermsManager) {
        FileConfiguration config = configManager.getMainConfig();
        // Returns silently if no configuration has been loaded yet.
        if (config == null) {
            return;
        }

        logger.info("Validating SyncLink configuration values...");

        // 1. Validate Discord bot credentials
        boolean discordEnabled = config.getBoolean("discord.enabled", true);
        if (discordEnabled) {
            String token = config.getString("discord.token", "");
            if (token.isEmpty() || "PASTE_DISCORD_BOT_TOKEN".equals(token)) {
                logger.warn("[Config Warning] 'discord.token' is set to placeholder value! Discord Bot features will remain inactive until configured.");
            } else if (token.length() < 50) {
                logger.warn("[Config Warning] 'discord.token' appears unusually short. Double-check your Bot Token in config.yml.");
            }
        }

        if (discordEnabled) {
            String guildId = config.getString("discord.guild-id", "");
            if (guildId.isEmpty() || "PASTE_GUILD_ID".equals(guildId)) {
                logger.warn("[Config Warning] 'discord.guild-id' is unconfigured! Set your Discord Server Guild ID in config.yml.");
            } else if (!SNOWFLAKE_PATTERN.matcher(guildId).matches()) {
                logger.warn("[Config Warning] 'discord.guild-id' (" + guildId + ") is not a valid 17-20 digit Discord snowflake ID.");
            }
        }

        // 2. Validate Audit Logging channel ID (unconfigured values are not reported)
        if (config.getBoolean("logging.discord.enabled", true)) {
            String channelId = config.getString("logging.discord.channel-id", "");
            if (!channelId.isEmpty() && !"PASTE_CHANNEL_ID".equals(channelId)
                    && !SNOWFLAKE_PATTERN.matcher(channelId).matches()) {
                logger.warn("[Config Warning] Audit log channel ID '" + channelId + "' is not a valid 17-20 digit Discord snowflake ID.");
            }
        }

        // 3. Validate Role Mappings and LuckPerms groups
        RoleConfig roleConfig = configManager.getRoleConfig();
        if (roleConfig != null && roleConfig.roleMappings() != null && !roleConfig.roleMappings().isEmpty()) {
            for (RoleConfig.RoleMapping mapping : roleConfig.roleMappings()) {
                // Ranks arrive already trimmed and lowercased by RoleMapping, so this lowercase
                // name is the one looked up in LuckPerms.
                String group = mapping.minecraftRank();
                String roleId = mapping.discordRoleId();

                // 3a. Check Discord role ID format
                if (!SNOWFLAKE_PATTERN.matcher(roleId).matches()) {
                    logger.warn("[Config Warning] Role mapping for group '" + group + "' has invalid Discord Role ID: '" + roleId + "'");
                }

                // 3b. Check existence in LuckPerms
                if (luckPermsManager != null && luckPermsManager.isAvailable()) {
                    if (!luckPermsManager.getGroupManager().groupExists(group)) {
                        logger.warn("[Config Warning] Role mapping references LuckPerms group '" + group + "' which does NOT exist in LuckPerms!");
                    }
                }
            }
        }

        logger.info("SyncLink configuration validation complete.");
    }
}
