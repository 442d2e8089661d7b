/*
 * Brings a loaded YAML file up to date by copying every key that its attached defaults contain but
 * the file itself lacks. Each added key is logged. The file is saved once at the end, and only if
 * something was added.
 */
package io.syrefen.synclink.config;

import io.syrefen.synclink.utils.PluginLogger;

import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigMigrationManager {

    private final PluginLogger logger;
    private final ConfigurationLoader loader;

    public ConfigMigrationManager(PluginLogger logger, ConfigurationLoader loader) {
        this.logger = logger;
        this.loader = loader;
    }

    /**
     * Returns true only when at least one key was added and the file was saved.
     */
    public boolean migrateMissingKeys(FileConfiguration config, String fileName) {
        // Without attached defaults there is nothing to compare against, so the file is left
        // untouched.
        if (config.getDefaults() == null) {
            return false;
        }

        ConfigurationSection defaults = config.getDefaults();
        // Deep listing, so section paths and their nested leaf paths are all checked.
        Set<String> defaultKeys = defaults.getKeys(true);
        boolean modified = false;

        for (String key : defaultKeys) {
            // Defaults are ignored here, so a key that exists only in the defaults counts as missing.
            if (!config.contains(key, true)) {
                config.set(key, defaults.get(key));
                logger.info("[Migration] Added missing configuration key '" + key + "' to " + fileName);
                modified = true;
            }
        }

        if (modified) {
            loader.saveCustomConfig(config, fileName);
            logger.info("[Migration] Successfully updated and saved " + fileName + " with new defaults.");
        }

        return modified;
    }
}
