/*
 * Checks config.yml, the database settings and the role mappings at startup, logging a warning for
 * each problem found. Only these make the result false: a missing or placeholder bot token, a
 * missing, placeholder or non-numeric guild ID, and a bad database host, name or port. Every other
 * check only warns and leaves the configured values untouched.
 */
package io.syrefen.synclink.validation;

import io.syrefen.synclink.config.DatabaseConfig;
import io.syrefen.synclink.config.RoleConfig;
import io.syrefen.synclink.linking.LinkCodeConfig;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Performs comprehensive configuration pre-flight checks upon startup.
 */
public class ConfigurationValidator {

    private final PluginLogger logger;

    public ConfigurationValidator(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Performs startup configuration audit.
     *
     * @param config       Loaded main config.yml
     * @param dbConfig     Loaded database.yml config object
     * @param roleConfig   Loaded roles.yml configuration
     * @return true if no critical configurations errors were detected
     */
    public boolean validate(FileConfiguration config, DatabaseConfig dbConfig, RoleConfig roleConfig) {
        boolean valid = true;
        logger.info("Executing pre-flight configuration validation checks...");

        // 1. Core Linking Codes Verification
        int codeLength = config.getInt("linking.code-length", LinkCodeConfig.DEFAULT_CODE_LENGTH);
        // An out-of-range code length only warns; it does not change valid.
        if (codeLength < LinkCodeConfig.MIN_CODE_LENGTH || codeLength > LinkCodeConfig.MAX_CODE_LENGTH) {
            logger.warn("[Validation Warning] Invalid linking.code-length (" + codeLength + ")! Must be between 4 and 8. Falling back to default (4).");
        }

        int expMinutes = config.getInt("linking.expiration-minutes", LinkCodeConfig.DEFAULT_EXPIRATION_MINUTES);
        // Zero or negative expiration minutes warn without failing validation.
        if (expMinutes <= 0) {
            logger.warn("[Validation Warning] Invalid linking.expiration-minutes (" + expMinutes + ")! Falling back to default (5).");
        }

        // 2. Discord Credentials & Guild check
        boolean discordEnabled = config.getBoolean("discord.enabled", true);
        // The token and guild checks run only while Discord is enabled. With discord.enabled set
        // to false, both are skipped.
        if (discordEnabled) {
            String token = config.getString("discord.token", "");
            // The placeholder token counts as unset, the same as an empty string.
            if (token.isEmpty() || "PASTE_DISCORD_BOT_TOKEN".equals(token)) {
                logger.warn("[Validation Warning] Discord Bot Token is not configured! Update discord.token in config.yml.");
                valid = false;
            }

            String guildId = config.getString("discord.guild-id", "");
            if (guildId.isEmpty() || "PASTE_GUILD_ID".equals(guildId)) {
                logger.warn("[Validation Warning] Discord Guild ID is not configured! Update discord.guild-id in config.yml.");
                valid = false;
            } else if (!guildId.matches("\\d+")) {
                logger.warn("[Validation Warning] Invalid Guild ID format '" + guildId + "'. Expected a numeric Discord snowflake ID.");
                valid = false;
            }
        }

        // 3. Presence Verification
        String status = config.getString("presence.status", "ONLINE").toUpperCase();
        // The value is upper-cased before the lookup, so "dnd" in the config matches "DND".
        if (!List.of("ONLINE", "DND", "IDLE", "INVISIBLE").contains(status)) {
            logger.warn("[Validation Warning] Unknown presence status '" + status + "'. Falling back to ONLINE.");
        }

        String activityType = config.getString("presence.activity-type", "PLAYING").toUpperCase();
        if (!List.of("PLAYING", "STREAMING", "LISTENING", "WATCHING", "COMPETING").contains(activityType)) {
            logger.warn("[Validation Warning] Unknown activity type '" + activityType + "'. Falling back to PLAYING.");
        }

        int refreshSeconds = config.getInt("presence.refresh-seconds", 30);
        // Intervals under 5 seconds only warn.
        if (refreshSeconds < 5) {
            logger.warn("[Validation Warning] Presence refresh interval (" + refreshSeconds + "s) is too low! Using minimum 5 seconds.");
        }

        // 4. Sync Mode Verification
        String syncMode = config.getString("sync.mode", "BOTH").toUpperCase();
        // Each sync direction has two accepted spellings, and both DISABLED and NONE are accepted.
        if (!List.of("BOTH", "MC_TO_DC", "MINECRAFT_TO_DISCORD", "DC_TO_MC", "DISCORD_TO_MINECRAFT", "DISABLED", "NONE").contains(syncMode)) {
            logger.warn("[Validation Warning] Unknown sync mode '" + syncMode + "'. Falling back to BOTH.");
        }

        // 5. Database credentials verification
        if (dbConfig.type() != DatabaseConfig.DatabaseType.SQLITE) {
            // Non-SQLite types need a host, a database name and a port; SQLite skips all three
            // checks.
            if (dbConfig.host() == null || dbConfig.host().isEmpty()) {
                logger.warn("[Validation Warning] Database host is empty in database.yml.");
                valid = false;
            }
            if (dbConfig.database() == null || dbConfig.database().isEmpty()) {
                logger.warn("[Validation Warning] Database name is empty in database.yml.");
                valid = false;
            }
            // Ports outside 1 to 65535, including 0 and negative values, fail validation.
            if (dbConfig.port() <= 0 || dbConfig.port() > 65535) {
                logger.warn("[Validation Warning] Invalid database port " + dbConfig.port() + " in database.yml.");
                valid = false;
            }
        }

        // 6. Role Mappings
        List<RoleConfig.RoleMapping> mappings = roleConfig.roleMappings();
        // An empty mapping list only warns and does not fail validation.
        if (mappings.isEmpty()) {
            logger.warn("[Validation Warning] Zero role mappings defined in roles.yml! Role sync engine will remain idle.");
        } else {
            for (RoleConfig.RoleMapping mapping : mappings) {
                if (mapping.minecraftRank().isEmpty()) {
                    logger.warn("[Validation Warning] Found role mapping entry with empty minecraft-rank.");
                }
                // A role ID with any non-digit character, or an empty ID, fails the digit match
                // and is warned about. Each bad entry gets its own warning.
                if (!mapping.discordRoleId().matches("\\d+")) {
                    logger.warn("[Validation Warning] Role mapping for group '" + mapping.minecraftRank() + "' points to non-numeric Discord Role ID '" + mapping.discordRoleId() + "'.");
                }
            }
        }

        // The success line is logged only when no failing check fired; otherwise the warnings
        // above are the only output.
        if (valid) {
            logger.info("[✓] Pre-flight configuration validation checks passed cleanly!");
        }
        return valid;
    }
}
