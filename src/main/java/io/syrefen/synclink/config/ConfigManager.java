/*
 * Loads the four YAML files, fills in any keys missing from the bundled defaults, and builds the
 * typed models that the rest of the plugin reads: database settings, role mappings and the message
 * formatter. The constructor runs a full reload, so the getters have values as soon as the object
 * exists. A later call to reloadConfigs rebuilds everything in the same order: raw files,
 * migration, debug flag, models, validation. The typed models are volatile so that threads reading
 * them after a reload see the new instances.
 */
package io.syrefen.synclink.config;

import io.syrefen.synclink.utils.PluginLogger;
import io.syrefen.synclink.validation.ConfigurationValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class ConfigManager {

    private final Plugin plugin;
    private final PluginLogger logger;
    private final ConfigurationLoader loader;
    private final ConfigMigrationManager migrationManager;
    private final ConfigurationValidator validator;

    /**
     * The raw file objects are replaced on every reload, and they are written only inside the
     * synchronized reloadConfigs.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration databaseConfigFile;
    private FileConfiguration rolesConfigFile;
    private FileConfiguration messagesConfigFile;

    private volatile DatabaseConfig databaseConfig;
    private volatile RoleConfig roleConfig;
    /**
     * One instance is created and then kept across reloads, so code that captured it earlier still
     * sees updated messages.
     */
    private volatile MessagesManager messagesManager;

    public ConfigManager(Plugin plugin, PluginLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
        this.loader = new ConfigurationLoader(plugin, logger);
        this.migrationManager = new ConfigMigrationManager(logger, loader);
        this.validator = new ConfigurationValidator(logger);
        reloadConfigs();
    }

    /**
     * Synchronized so that two reloads cannot interleave and mix the files of one load with the
     * models of another.
     */
    public synchronized void reloadConfigs() {
        logger.info("Loading plugin configurations from disk...");

        // 1. Load raw configurations
        mainConfig = loader.loadCustomConfig("config.yml");
        databaseConfigFile = loader.loadCustomConfig("database.yml");
        rolesConfigFile = loader.loadCustomConfig("roles.yml");
        messagesConfigFile = loader.loadCustomConfig("messages.yml");

        // 2. Perform missing key migrations
        migrationManager.migrateMissingKeys(mainConfig, "config.yml");
        migrationManager.migrateMissingKeys(databaseConfigFile, "database.yml");
        migrationManager.migrateMissingKeys(rolesConfigFile, "roles.yml");
        migrationManager.migrateMissingKeys(messagesConfigFile, "messages.yml");

        // 3. Update logger debug status
        logger.setDebugMode(mainConfig.getBoolean("plugin.debug", false));

        // 4. Parse strongly-typed models
        this.databaseConfig = new DatabaseConfig(
                DatabaseConfig.DatabaseType.parse(databaseConfigFile.getString("database.type", "SQLITE")),
                databaseConfigFile.getString("database.sqlite-file", "synclink.db"),
                databaseConfigFile.getString("database.host", "localhost"),
                databaseConfigFile.getInt("database.port", 3306),
                databaseConfigFile.getString("database.database", "synclink"),
                databaseConfigFile.getString("database.username", "root"),
                databaseConfigFile.getString("database.password", "password"),
                databaseConfigFile.getBoolean("database.use-ssl", false),
                databaseConfigFile.getInt("database.pool-size", 10),
                databaseConfigFile.getInt("database.minimum-idle", 5),
                databaseConfigFile.getLong("database.connection-timeout-ms", 30000L),
                databaseConfigFile.getLong("database.max-lifetime-ms", 1800000L)
        );

        List<RoleConfig.RoleMapping> mappingList = new ArrayList<>();
        // An entry missing either key is skipped without a warning. Values go through toString, so
        // a role ID written unquoted in YAML, which is read as a number, still becomes its digit
        // string.
        List<Map<?, ?>> rawList = rolesConfigFile.getMapList("role-sync");
        if (rawList != null) {
            for (Map<?, ?> entry : rawList) {
                Object mcObj = entry.get("minecraft-rank");
                Object dcObj = entry.get("discord-role-id");
                if (mcObj != null && dcObj != null) {
                    mappingList.add(new RoleConfig.RoleMapping(mcObj.toString(), dcObj.toString()));
                }
            }
        }
        this.roleConfig = new RoleConfig(mappingList);

        String prefix = mainConfig.getString("messages.prefix", "<gradient:#5865F2:#7289DA>SyncLink</gradient> <dark_gray>»</dark_gray> ");
        boolean useMiniMessage = mainConfig.getBoolean("messages.use-minimessage", true);

        // Updates the existing instance in place so that holders of the old reference pick up the
        // new templates and prefix.
        if (messagesManager == null) {
            messagesManager = new MessagesManager(messagesConfigFile, prefix, useMiniMessage);
        } else {
            messagesManager.updateConfig(messagesConfigFile, prefix, useMiniMessage);
        }

        // 5. Validate the loaded configuration
        validator.validate(mainConfig, this.databaseConfig, this.roleConfig);

        logger.info("Configuration engine successfully loaded " + this.roleConfig.roleMappings().size() + " role mapping(s).");
    }

    public FileConfiguration getMainConfig() {
        return mainConfig;
    }

    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    public RoleConfig getRoleConfig() {
        return roleConfig;
    }

    public MessagesManager getMessagesManager() {
        return messagesManager;
    }
}
