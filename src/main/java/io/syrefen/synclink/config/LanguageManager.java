package io.syrefen.synclink.config;

import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The localisation step of start and reload: reads the message catalogue in messages.yml and
 * reports how many messages the active language file holds.
 */
public class LanguageManager {

    private final Plugin plugin;
    private final PluginLogger logger;

    public LanguageManager(Plugin plugin, PluginLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
        // Building the manager already loads the file once.
        reloadLanguage();
    }

    public void reloadLanguage() {
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        // Walks nested keys and counts only string values; sections and lists are not counted.
        long messageCount = messages.getKeys(true).stream().filter(messages::isString).count();
        logger.info("Language file messages.yml loaded with " + messageCount + " message(s).");
    }
}
