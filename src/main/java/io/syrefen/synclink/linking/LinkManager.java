/*
 * Wires the account-linking parts together at startup and tears them down at close. The
 * constructor loads validated code settings and hands one generator, one validator and that config
 * to the link service. It then schedules the repository purge off the main thread, repeating every
 * 1200 ticks after a first delay of 1200 ticks. reloadConfig replaces the settings held here and
 * passes them to the service; close cancels the repeating purge.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.database.DatabaseManager;
import io.syrefen.synclink.utils.PluginLogger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central lifecycle manager for SyncLink account linking system.
 * Initializes the link code generator, validator, link service and
 * expiry cleanup task.
 */
public class LinkManager implements AutoCloseable {

    private final LinkService linkService;
    private final LinkCodeGenerator codeGenerator;
    private final LinkValidator validator;
    private final BukkitTask cleanupTask;
    private final PluginLogger logger;

    /**
     * Not final, because reloadConfig swaps in a newly loaded instance.
     */
    private LinkCodeConfig linkCodeConfig;

    public LinkManager(Plugin plugin, ConfigManager configManager, DatabaseManager databaseManager, PluginLogger logger) {
        this.logger = logger;
        this.codeGenerator = new LinkCodeGenerator();
        this.validator = new LinkValidator();
        // Settings must load before the service is built, since the service receives this
        // instance.
        this.linkCodeConfig = LinkCodeConfig.load(configManager.getMainConfig(), logger);

        // Initialize database-driven service
        this.linkService = new LinkService(
                databaseManager.getRepositoryManager(),
                codeGenerator,
                validator,
                linkCodeConfig,
                logger);

        // Launch async verification code cleanup task every 60 seconds (1200 ticks)
        LinkCleanupTask task = new LinkCleanupTask(databaseManager.getRepositoryManager().getLinkCodeRepository(),
                logger);
        // The first purge also waits a full period, and the handle is kept so close can cancel the
        // repetition.
        this.cleanupTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task, 1200L, 1200L);

        logger.link("LinkManager initialized with " + linkCodeConfig.codeLength()
                + "-digit codes and " + linkCodeConfig.expirationMinutes() + "-minute expiration TTL.");
    }

    public void reloadConfig(ConfigManager configManager) {
        // Invalid values fall back to defaults again on reload; afterwards getLinkCodeConfig and
        // the service share the new instance.
        this.linkCodeConfig = LinkCodeConfig.load(configManager.getMainConfig(), logger);
        if (linkService != null) {
            linkService.updateConfig(linkCodeConfig);
        }
    }

    public LinkService getLinkService() {
        return linkService;
    }

    public LinkCodeConfig getLinkCodeConfig() {
        return linkCodeConfig;
    }

    @Override
    public void close() {
        // Skipping a task that is already cancelled lets close run more than once; the shutdown
        // line is still logged on every call.
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
        }
        logger.link("LinkManager shutdown cleanly.");
    }
}
