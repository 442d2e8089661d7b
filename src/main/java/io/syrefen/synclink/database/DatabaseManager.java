package io.syrefen.synclink.database;

import io.syrefen.synclink.config.DatabaseConfig;
import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.repository.RepositoryManager;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * Top-level manager coordinating the initialization lifecycle of the database.
 * Also exposes the ExecutorService to run queries in background worker threads.
 */
public class DatabaseManager implements AutoCloseable {

    private final ConnectionProvider connectionProvider;
    private final ExecutorService executorService;
    private final RepositoryManager repositoryManager;
    private final PluginLogger logger;

    /**
     * Instantiates the database storage layer and thread executor.
     * 
     * @param plugin The plugin instance.
     * @param config The configuration settings.
     * @param logger A logger instance.
     */
    public DatabaseManager(Plugin plugin, DatabaseConfig config, PluginLogger logger) {
        this.logger = logger;

        // 1. Prepare background database thread pool (Asynchronous scheduler)
        // We configure it to be daemonic to let JVM gracefully exit if needed.
        int threads = Math.max(2, config.poolSize());
        // All workers share one thread name, so log lines cannot tell individual workers apart.
        this.executorService = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "SyncLink-Database-Worker");
            // Daemon workers do not keep the JVM alive, so queued work may be lost if close is
            // never called.
            t.setDaemon(true);
            return t;
        });

        // 2. Initialize Database and verify health (Blocks plugin load if it fails)
        DatabaseInitializer initializer = new DatabaseInitializer(config, plugin.getDataFolder(), logger);
        // Built after the executor; if this throws, the executor is already running and nothing
        // here shuts it down.
        this.connectionProvider = initializer.initialize();

        // 3. Instantiate Repository Manager
        boolean isSqlite = config.type() == DatabaseConfig.DatabaseType.SQLITE;
        this.repositoryManager = new RepositoryManager(connectionProvider, executorService, isSqlite, logger);
    }

    public ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Verifies if database is online.
     */
    public boolean isHealthy() {
        // False once close has run, since the provider reports itself closed.
        return connectionProvider != null && !connectionProvider.isClosed();
    }

    /**
     * Clean up threads and closes connections. Called when the plugin disables.
     */
    @Override
    public void close() {
        logger.database("Closing database connection pool and thread workers...");

        // 1. Stop Database worker pool
        if (executorService != null && !executorService.isShutdown()) {
            // Workers are drained before the pool closes so in-flight queries still have
            // connections.
            executorService.shutdown();
            try {
                // Waits at most 5 seconds, then interrupts remaining tasks.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }

        // 2. Stop Database Connection Pool
        if (connectionProvider != null) {
            connectionProvider.close();
        }

        logger.database("Database storage layer shut down cleanly.");
    }
}
