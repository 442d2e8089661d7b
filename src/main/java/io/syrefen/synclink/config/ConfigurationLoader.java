package io.syrefen.synclink.config;

import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads and saves the plugin's YAML files in its data folder. A file missing on disk is copied
 * from the jar first, and the jar's copy is attached as the defaults of what is loaded.
 */
public class ConfigurationLoader {

    private final Plugin plugin;
    private final PluginLogger logger;

    public ConfigurationLoader(Plugin plugin, PluginLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    public FileConfiguration loadCustomConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        // The bundled file is copied only when absent; replace=false leaves an existing file
        // untouched.
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
            logger.info("Created default " + fileName);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        InputStream bundled = plugin.getResource(fileName);
        // Bundled values fill keys missing on disk when read; they are not written into the file.
        if (bundled != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
        return config;
    }

    public void saveCustomConfig(FileConfiguration config, String fileName) {
        try {
            config.save(new File(plugin.getDataFolder(), fileName));
        } catch (IOException e) {
            // Failures are logged rather than thrown, so callers carry on.
            logger.error("Could not save " + fileName, e);
        }
    }
}
