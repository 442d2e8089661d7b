package io.syrefen.synclink.audit;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable record holding the audit logging configuration.
 * Built once per config load.
 */
public record AuditConfig(
        boolean enabled,
        boolean fileLogging,
        boolean consoleLogging,
        boolean debug,
        boolean security,
        int retentionDays,
        boolean discordLoggingEnabled,
        String discordGuildId,
        String discordChannelId,
        String discordLogLevel,
        Map<LogCategory, String> categoryChannels
) {

    /**
     * Loads and builds an immutable {@link AuditConfig} record instance from a Bukkit configuration container.
     *
     * @param config Main configuration file handle.
     * @return Immutable audit settings object.
     */
    public static AuditConfig load(FileConfiguration config) {
        boolean enabled = config.getBoolean("logging.enabled", true);
        boolean fileLogging = config.getBoolean("logging.file", true);
        boolean consoleLogging = config.getBoolean("logging.console", true);
        boolean debug = config.getBoolean("logging.debug", false);
        boolean security = config.getBoolean("logging.security", true);
        int retention = config.getInt("logging.retention-days", 30);
        // A zero or negative retention would make the rotation cutoff now or in the future and
        // purge every dated log, so such values fall back to 30 days.
        if (retention <= 0) {
            retention = 30;
        }

        boolean discordEnabled = config.getBoolean("logging.discord.enabled", true);
        String discordGuildId = config.getString("logging.discord.guild-id", "");
        String discordChannelId = config.getString("logging.discord.channel-id", "");
        // Upper-cased so "info" and "INFO" compare equal; getString with a default returns it only
        // when the key is absent, so an explicit null in YAML could still reach toUpperCase.
        String logLevel = config.getString("logging.discord.log-level", "INFO").toUpperCase();

        Map<LogCategory, String> categoryChannels = new EnumMap<>(LogCategory.class);
        if (config.isConfigurationSection("logging.discord.channels")) {
            ConfigurationSection sec = config.getConfigurationSection("logging.discord.channels");
            if (sec != null) {
                // Only direct children are read; keys that fromConfigKey does not recognise, or
                // blank channel IDs, are silently dropped rather than rejected.
                for (String key : sec.getKeys(false)) {
                    String channelId = sec.getString(key, "");
                    LogCategory cat = LogCategory.fromConfigKey(key);
                    // Several aliases map to one category, so a later duplicate key such as "sync"
                    // after "role-sync" overwrites the earlier channel.
                    if (cat != null && channelId != null && !channelId.trim().isEmpty()) {
                        categoryChannels.put(cat, channelId.trim());
                    }
                }
            }
        }

        return new AuditConfig(
                enabled,
                fileLogging,
                consoleLogging,
                debug,
                security,
                retention,
                discordEnabled,
                discordGuildId,
                discordChannelId,
                logLevel,
                categoryChannels
        );
    }

    /**
     * Resolves the target Discord channel ID for a given category, falling back to the default configured channel ID.
     *
     * @param category Log category module.
     * @return Targeted guild channel ID string.
     */
    public String getChannelIdForCategory(LogCategory category) {
        // Blank or missing category entries fall back to the default channel, which may itself be
        // empty.
        if (categoryChannels != null && categoryChannels.containsKey(category)) {
            String specific = categoryChannels.get(category);
            if (specific != null && !specific.isEmpty()) {
                return specific;
            }
        }
        return discordChannelId;
    }
}
