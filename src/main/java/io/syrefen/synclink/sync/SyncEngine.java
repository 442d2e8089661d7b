/*
 * Builds the whole synchronization pipeline and starts it from the constructor. The constructor
 * wires one RoleMappingManager, RoleResolver, LoopProtection and SyncValidator into a
 * RoleSyncService, then gives the listener and the scheduler the same SyncQueue. Bukkit and JDA
 * events, the periodic sweep and callers of requestSync all end up as SyncTask objects offered to
 * that queue, each holding the shared RoleSyncService. close() undoes start() by stopping the
 * sweep, closing the scheduler and clearing the queue and the loop locks.
 */
package io.syrefen.synclink.sync;

import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.database.DatabaseManager;
import io.syrefen.synclink.discord.DiscordManager;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.sync.listener.SyncEventListener;
import io.syrefen.synclink.sync.manager.RoleMappingManager;
import io.syrefen.synclink.sync.queue.SyncQueue;
import io.syrefen.synclink.sync.queue.SyncScheduler;
import io.syrefen.synclink.sync.queue.SyncTask;
import io.syrefen.synclink.sync.service.LoopProtection;
import io.syrefen.synclink.sync.service.RoleResolver;
import io.syrefen.synclink.sync.service.RoleSyncService;
import io.syrefen.synclink.sync.validation.SyncValidator;
import io.syrefen.synclink.utils.PluginLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Coordinates all synchronization activities, ties background workers,
 * listeners, resolvers, loop protection, and database mapping management together.
 */
public class SyncEngine implements AutoCloseable {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final DiscordManager discordManager;
    private final LuckPermsManager luckPermsManager;
    private final DatabaseManager databaseManager;
    private final PluginLogger logger;

    private final RoleMappingManager mappingManager;
    private final RoleResolver roleResolver;
    private final LoopProtection loopProtection;
    private final SyncValidator syncValidator;
    private final RoleSyncService roleSyncService;

    private final SyncQueue syncQueue;
    private final SyncScheduler syncScheduler;
    private final SyncEventListener syncEventListener;

    private BukkitTask periodicSweepTask;

    public SyncEngine(
            Plugin plugin,
            ConfigManager configManager,
            DiscordManager discordManager,
            LuckPermsManager luckPermsManager,
            DatabaseManager databaseManager,
            PluginLogger logger
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.discordManager = discordManager;
        this.luckPermsManager = luckPermsManager;
        this.databaseManager = databaseManager;
        this.logger = logger;

        // Initialize components
        this.mappingManager = new RoleMappingManager(configManager);
        this.roleResolver = new RoleResolver(mappingManager);
        // A single instance goes to both the service and the listener, so the listener's isLocked
        // check reads the same state the service was given.
        this.loopProtection = new LoopProtection();
        this.syncValidator = new SyncValidator(logger);

        this.roleSyncService = new RoleSyncService(
                discordManager,
                luckPermsManager,
                databaseManager.getRepositoryManager().getLinkedPlayerRepository(),
                databaseManager.getRepositoryManager().getSyncHistoryRepository(),
                mappingManager,
                roleResolver,
                loopProtection,
                syncValidator,
                configManager,
                logger
        );

        this.syncQueue = new SyncQueue(logger);
        this.syncScheduler = new SyncScheduler(syncQueue, logger);
        // start() runs last in the constructor, after this listener exists, because start()
        // registers it with Bukkit and JDA.
        this.syncEventListener = new SyncEventListener(
                syncQueue,
                roleSyncService,
                databaseManager.getRepositoryManager().getLinkedPlayerRepository(),
                loopProtection,
                logger
        );

        // Start components
        start();
    }

    /**
     * The constructor already calls this once; a further call registers the listener again and
     * schedules another sweep, overwriting periodicSweepTask so that close() cancels only the
     * newest one.
     */
    public void start() {
        // Register internal listeners
        plugin.getServer().getPluginManager().registerEvents(syncEventListener, plugin);

        // Register JDA listener
        if (discordManager != null && discordManager.getJda() != null) {
            // Discord events reach the listener only if JDA already exists at this point; with a
            // null manager or JDA, role changes made on Discord enqueue nothing.
            discordManager.getJda().addEventListener(syncEventListener);
        }

        // Start queue background worker
        syncScheduler.start();

        // Start optional periodic sweep background sync
        int sweepMinutes = configManager.getMainConfig().getInt("sync.periodic-sync-interval-minutes", 15);
        // Zero or a negative value disables the sweep and leaves periodicSweepTask null, which
        // close() tolerates.
        if (sweepMinutes > 0) {
            // The 20L widens the product to long before the last multiply; with the default 15
            // minutes this gives 15 * 60 * 20 = 18000 ticks at 20 ticks per second.
            long ticks = sweepMinutes * 60 * 20L;
            // The same value is used as both delay and period, so the first sweep runs one full
            // interval after startup, off the main thread.
            this.periodicSweepTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                    plugin,
                    this::requestSyncAll,
                    ticks,
                    ticks
            );
            logger.sync("Scheduled periodic background role sync sweep every " + sweepMinutes + " minute(s).");
        }

        logger.sync("SyncEngine started successfully.");
    }

    /**
     * Requests a synchronization for a given context.
     *
     * @param context sync context details
     * @return true if successfully enqueued
     */
    public boolean requestSync(SyncContext context) {
        // Returns whatever the queue's offer reports; requestSyncAll uses that result to count
        // only accepted tasks.
        return syncQueue.offer(new SyncTask(context, roleSyncService));
    }

    /**
     * Queues background reconciliation sweep tasks for every online player.
     *
     * @return count of enqueued tasks
     */
    public int requestSyncAll() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Sweep contexts carry no Discord id and always ask for both directions.
            SyncContext ctx = new SyncContext(
                    player.getUniqueId(),
                    null,
                    SyncDirection.BOTH,
                    SyncTrigger.PERIODIC_SWEEP,
                    System.currentTimeMillis()
            );
            if (requestSync(ctx)) {
                count++;
            }
        }
        return count;
    }

    public RoleSyncService getRoleSyncService() {
        return roleSyncService;
    }

    public RoleMappingManager getMappingManager() {
        return mappingManager;
    }

    @Override
    public void close() {
        // The sweep is cancelled first so it cannot offer new tasks after the queue is cleared
        // below.
        if (periodicSweepTask != null && !periodicSweepTask.isCancelled()) {
            periodicSweepTask.cancel();
        }
        if (syncScheduler != null) {
            syncScheduler.close();
        }
        if (syncQueue != null) {
            syncQueue.clear();
        }
        if (loopProtection != null) {
            loopProtection.clear();
        }
        logger.sync("SyncEngine shut down cleanly.");
    }
}
