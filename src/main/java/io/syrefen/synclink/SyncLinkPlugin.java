/*
 * Serves as the Bukkit entry point: onEnable builds services in dependency order (logging, config,
 * audit logging with a daily rotation task, database, linking, LuckPerms, config validation,
 * Discord, hooks, commands, listener) and disables the plugin if any step throws. Discord start-up
 * runs on an async scheduler thread; only after it returns does a main-thread task build the
 * SyncEngine, hand it to the link service, Discord manager and role mapping service, and register
 * the admin command. onDisable closes whichever components exist, and reloadPlugin refreshes
 * settings and requests a full sync.
 */
package io.syrefen.synclink;

import io.syrefen.synclink.audit.AuditConfig;
import io.syrefen.synclink.audit.LogRotationTask;
import io.syrefen.synclink.commands.MinecraftAdminCommand;
import io.syrefen.synclink.commands.MinecraftLinkCommand;
import io.syrefen.synclink.commands.MinecraftProfileCommand;
import io.syrefen.synclink.commands.MinecraftUnlinkCommand;
import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.config.ConfigValidator;
import io.syrefen.synclink.config.LanguageManager;
import io.syrefen.synclink.database.DatabaseManager;
import io.syrefen.synclink.discord.DiscordManager;
import io.syrefen.synclink.hooks.PlaceholderAPIHook;
import io.syrefen.synclink.linking.LinkManager;
import io.syrefen.synclink.listeners.PlayerLinkListener;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.permissions.PermissionManager;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.sync.mapping.RoleMappingService;
import io.syrefen.synclink.utils.BannerUtil;
import io.syrefen.synclink.utils.MetricsManager;
import io.syrefen.synclink.utils.PluginLogger;
import io.syrefen.synclink.utils.UpdateChecker;

import java.io.File;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class SyncLinkPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null before enable and after disable.
     */
    private static SyncLinkPlugin instance;

    // 1. Core Services
    private PluginLogger pluginLogger;
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private PermissionManager permissionManager;

    // 2. Storage Layers
    private DatabaseManager databaseManager;

    // 3. Service Components
    private DiscordManager discordManager;
    private LinkManager linkManager;
    private LuckPermsManager luckPermsManager;
    private RoleMappingService roleMappingService;
    private SyncEngine syncEngine;

    // 4. Integrations & Non-Core Components
    private PlaceholderAPIHook placeholderAPIHook;
    private MetricsManager metricsManager;
    private UpdateChecker updateChecker;

    // 5. Tracking Utilities
    private long lastReloadTime = -1L;

    @Override
    public void onEnable() {
        // Assigned before anything else so components built below can already reach the plugin
        // through getInstance.
        instance = this;
        // Created outside the try block so the catch block below can always log the startup
        // failure.
        pluginLogger = new PluginLogger(getLogger());

        BannerUtil.printStartupBanner(getLogger());
        try {
            pluginLogger.info("Initializing SyncLink configuration & localization system...");
            configManager = new ConfigManager(this, pluginLogger);
            languageManager = new LanguageManager(this, pluginLogger);
            // Depends on the messages manager owned by configManager, so it must be built after
            // the config manager.
            permissionManager = new PermissionManager(configManager.getMessagesManager());

            // Initialize audit logging
            AuditConfig auditConfig = AuditConfig.load(configManager.getMainConfig());
            pluginLogger.initializeAuditLogger(getDataFolder(), auditConfig);

            // Schedule log file rotation
            LogRotationTask rotationTask = new LogRotationTask(new File(getDataFolder(), "logs"), auditConfig.retentionDays());
            // Delay and period are in server ticks: at 20 ticks per second, 100 ticks is 5 seconds
            // and 1,728,000 ticks is 86,400 seconds, which is 24 hours. The task runs off the main
            // thread.
            getServer().getScheduler().runTaskTimerAsynchronously(this,
                    rotationTask,
                    100L,      // 5-second delay
                    1728000L); // 24 hours

            pluginLogger.info("Initializing SyncLink database storage layer...");
            // Needs the database section of the loaded config, and must exist before linkManager,
            // which receives it.
            databaseManager = new DatabaseManager(this, configManager.getDatabaseConfig(), pluginLogger);

            // Initialize Linking Service
            pluginLogger.info("Initializing secure account linking engine...");
            linkManager = new LinkManager(this, configManager, databaseManager, pluginLogger);

            // Initialize LuckPerms Integration
            pluginLogger.info("Initializing LuckPerms API 5.4+ integration layer...");
            luckPermsManager = new LuckPermsManager(pluginLogger);

            // Run configuration authority validator
            ConfigValidator configValidator = new ConfigValidator(configManager, pluginLogger);
            // Validation runs only after the LuckPerms manager exists, because the validator is
            // handed that manager.
            configValidator.validateOnStartup(luckPermsManager);

            // Initialize Discord & Synchronization Engines
            initializeDiscordAndSyncEngine();

            // Initialize Hooks, Metrics, and Updates
            initializeHooksAndMetrics();

            // Register Standard Player Commands
            registerUserCommands();

            // Register Bukkit Event Listeners
            getServer().getPluginManager().registerEvents(new PlayerLinkListener(), this);

            // Reached only if every step above completed without throwing.
            pluginLogger.info("SyncLink v" + PluginConstants.VERSION + " loaded successfully.");

        } catch (Exception e) {
            // Any exception from a step aborts the rest of startup. disablePlugin then makes
            // Bukkit call onDisable, which closes only the components that were already created.
            pluginLogger.error("CRITICAL ERROR during SyncLink plugin startup!", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Bootstraps and initializes the JDA discord connections and synchronization executors.
     */
    private void initializeDiscordAndSyncEngine() {
        pluginLogger.discord("Initializing embedded Discord JDA 5 Bot integration...");
        discordManager = new DiscordManager(configManager, pluginLogger);

        // Built before Discord starts; it receives its SyncEngine later, once the async start-up
        // finishes.
        roleMappingService = new RoleMappingService(getDataFolder(), configManager, luckPermsManager, discordManager, pluginLogger);

        // This cross-wiring runs on the calling thread before start() is scheduled, so the Discord
        // manager already holds the link service, LuckPerms manager and database manager when
        // start() runs.
        discordManager.injectLinkService(linkManager.getLinkService());
        discordManager.injectLuckPermsManager(luckPermsManager);
        discordManager.injectDatabaseManager(databaseManager);
        linkManager.getLinkService().setDiscordManager(discordManager);

        // start() runs on a scheduler worker thread. The nested runTask moves back to the main
        // server thread only after start() returns; if start() throws, the inner task is never
        // scheduled.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            discordManager.start();

            getServer().getScheduler().runTask(this, () -> {
                // Until this task runs, syncEngine is null: getSyncEngine returns null,
                // reloadPlugin skips the full sync, and onDisable skips closing it.
                syncEngine = new SyncEngine(this, configManager, discordManager, luckPermsManager, databaseManager, pluginLogger);
                linkManager.getLinkService().setSyncEngine(syncEngine);
                discordManager.injectSyncEngine(syncEngine);
                roleMappingService.setSyncEngine(syncEngine);
                // The admin command gets its executor only here, so /synclink has none until
                // Discord start-up has finished.
                registerAdminCommands();
            });
        });
    }

    /**
     * Registers optional hooking points (e.g. PlaceholderAPI), metrics and the update check.
     */
    private void initializeHooksAndMetrics() {
        placeholderAPIHook = new PlaceholderAPIHook(this, pluginLogger);
        // Construction is followed by registerHook, which is where the PlaceholderAPI registration
        // happens.
        placeholderAPIHook.registerHook();

        metricsManager = new MetricsManager(this, pluginLogger);

        updateChecker = new UpdateChecker(pluginLogger);
        updateChecker.checkForUpdates();
    }

    /**
     * Wires user commands into the active Bukkit environment.
     */
    private void registerUserCommands() {
        // User commands are registered synchronously during enable. All three share the same link
        // service and messages manager, so they work before Discord start-up completes.
        registerCommand("link", new MinecraftLinkCommand(this, linkManager.getLinkService(), configManager.getMessagesManager()));
        registerCommand("unlink", new MinecraftUnlinkCommand(this, linkManager.getLinkService(), configManager.getMessagesManager()));
        registerCommand("profile", new MinecraftProfileCommand(this, linkManager.getLinkService(), configManager.getMessagesManager()));
    }

    /**
     * Wires the administration command once the sync engine is available.
     */
    private void registerAdminCommands() {
        // Guards against being called before the SyncEngine exists, since the executor requires
        // it.
        if (syncEngine == null) return;

        MinecraftAdminCommand executor = new MinecraftAdminCommand(this, syncEngine, configManager.getMessagesManager(), roleMappingService);
        PluginCommand adminCmd = getCommand("synclink");
        // Unlike registerCommand, a missing command entry here is skipped without logging a
        // warning.
        if (adminCmd != null) {
            adminCmd.setExecutor(executor);
            // The same object handles both execution and tab completion.
            adminCmd.setTabCompleter(executor);
        }
    }

    /**
     * Safely registers a command executor, logging a warning if the command label is missing from plugin.yml.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        // Returns null when the label is not declared in plugin.yml; that case is logged instead
        // of throwing.
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
        } else {
            pluginLogger.warn("Failed to register command '" + name + "' - missing from plugin.yml!");
        }
    }

    @Override
    public void onDisable() {
        // Closing order is the sync engine first, then LuckPerms, linking, Discord and the
        // database. Each null check covers a startup that failed or stopped before that component
        // was built.
        if (syncEngine != null) {
            safelyClose(syncEngine, "SyncEngine");
        }

        if (luckPermsManager != null) {
            safelyClose(luckPermsManager, "LuckPermsManager");
        }

        if (linkManager != null) {
            safelyClose(linkManager, "LinkManager");
        }

        if (discordManager != null) {
            safelyClose(discordManager, "DiscordManager");
        }

        if (databaseManager != null) {
            safelyClose(databaseManager, "DatabaseManager");
        }

        // The logger is closed last, so any errors reported by safelyClose above can still be
        // logged.
        if (pluginLogger != null) {
            pluginLogger.info("SyncLink v" + PluginConstants.VERSION + " shutting down.");
            BannerUtil.printShutdownBanner(getLogger());
            pluginLogger.close();
        }

        // Cleared so getInstance no longer returns a disabled plugin.
        instance = null;
    }

    /**
     * Closes a component, logging any failure instead of propagating it.
     */
    private void safelyClose(AutoCloseable closeable, String name) {
        try {
            // Exceptions are caught per component, so one failing close does not stop the
            // components after it from closing.
            closeable.close();
        } catch (Exception e) {
            // Guards the case where the logger was never created.
            if (pluginLogger != null) {
                pluginLogger.error("Error closing " + name, e);
            }
        }
    }

    /**
     * Reloads configuration, language, link settings and role mappings, then requests a full sync.
     */
    public void reloadPlugin() {
        // Recorded before any work, so the timestamp marks the reload attempt even if a later step
        // throws.
        lastReloadTime = System.currentTimeMillis();

        if (configManager != null) {
            configManager.reloadConfigs();
            if (pluginLogger != null) {
                // Reloads the audit settings from the freshly reloaded main config, so audit
                // changes apply without a restart.
                pluginLogger.updateAuditConfig(AuditConfig.load(configManager.getMainConfig()));
            }
        }

        if (languageManager != null) {
            languageManager.reloadLanguage();
        }

        if (linkManager != null) {
            linkManager.reloadConfig(configManager);
        }

        if (roleMappingService != null) {
            // Role mappings are read back from disk before the full sync below, so the sync uses
            // the new mappings.
            roleMappingService.loadMappingsFromDisk();
        }

        if (syncEngine != null) {
            // Skipped while the SyncEngine is still null, for example when a reload happens before
            // Discord start-up has completed.
            syncEngine.requestSyncAll();
        }

        pluginLogger.info("Configuration reloaded successfully by administrator.");
    }

    // --- Getters ---

    public long getLastReloadTime() {
        // Returns -1 if reloadPlugin has never been called.
        return lastReloadTime;
    }

    public PluginLogger getPluginLogger() {
        return pluginLogger;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public LinkManager getLinkManager() {
        return linkManager;
    }

    public LuckPermsManager getLuckPermsManager() {
        return luckPermsManager;
    }

    public RoleMappingService getRoleMappingService() {
        return roleMappingService;
    }

    public SyncEngine getSyncEngine() {
        // Returns null until the async Discord start-up has finished and the main-thread task has
        // built the engine.
        return syncEngine;
    }

    public PlaceholderAPIHook getPlaceholderAPIHook() {
        return placeholderAPIHook;
    }

    public static SyncLinkPlugin getInstance() {
        return instance;
    }
}
