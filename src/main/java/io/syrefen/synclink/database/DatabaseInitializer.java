package io.syrefen.synclink.database;

import io.syrefen.synclink.config.DatabaseConfig;
import io.syrefen.synclink.database.connection.ConnectionFactory;
import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.migration.DatabaseMigrationManager;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;
import java.sql.Connection;

/**
 * High-level Initializer responsible for orchestrating the setup of our
 * persistence system.
 * 
 * <p>
 * This class centralizes:
 * <ul>
 * <li>Building the database connection pool
 * ({@link ConnectionFactory}).</li>
 * <li>Verifying database health before plugin startup completes.</li>
 * <li>Executing schema migrations and upgrades ({@link DatabaseMigrationManager}).
 * </li>
 * </ul>
 * 
 */
public class DatabaseInitializer {

    private final DatabaseConfig config;
    private final File dataFolder;
    private final PluginLogger logger;

    public DatabaseInitializer(DatabaseConfig config, File dataFolder, PluginLogger logger) {
        this.config = config;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /**
     * Completely configures the database pool and schema.
     * Throws a descriptive exception upon any connectivity or migration failures.
     * 
     * @return a fully provisioned and verified {@link ConnectionProvider}.
     */
    public ConnectionProvider initialize() {
        // The driver name is logged before the pool is built, so a failing config still shows
        // which backend was attempted.
        logger.database("Initializing database connection pool. Driver: " + config.type().name());

        // 1. Instantiate HikariCP-ConnectionProvider
        ConnectionProvider provider = ConnectionFactory.createProvider(config, dataFolder, logger);

        // Computed once here and passed to the migration manager, which needs it for
        // dialect-specific DDL.
        boolean isSqlite = config.type() == DatabaseConfig.DatabaseType.SQLITE;

        try {
            // 2. Perform pre-check connection
            try (Connection conn = provider.getConnection()) {
                // Only logs success; a null or closed connection passes silently, and real
                // failures surface as exceptions caught below.
                if (conn != null && !conn.isClosed()) {
                    logger.database("Database connected successfully. Driver: " + config.type().name());
                }
            }

            // 3. Pre-load and execute migrations schema
            DatabaseMigrationManager migrationManager = new DatabaseMigrationManager(provider, isSqlite, logger);
            // Runs after the pre-check, so a connectivity problem is reported before any schema
            // work starts.
            int finalVersion = migrationManager.executeMigrations();
            logger.database("Schema migrations completed. Tables loaded. Migration version: " + finalVersion);

            return provider;
        } catch (Exception e) {
            // Cleanup failing connection instances immediately to prevent resource leaks
            provider.close();

            // Log an descriptive message and raise an exception to stop plugin startup
            logger.error("Database initialization failed! Please verify your database configuration in database.yml.",
                    e);
            // Rethrown unchecked after the pool is closed, so callers never receive a
            // half-initialized provider.
            throw new RuntimeException("Failed to initialize database storage layer", e);
        }
    }

}
