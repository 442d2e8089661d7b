package io.syrefen.synclink.database.connection;

import io.syrefen.synclink.config.DatabaseConfig;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;

/**
 * Factory class coordinating the instantiation of our connection
 * providers.
 * 
 */
public final class ConnectionFactory {

    private ConnectionFactory() {
        // Throws even on reflective construction, keeping this a static-only factory.
        throw new UnsupportedOperationException("Factory class cannot be instantiated.");
    }

    /**
     * Instantiates the pooled JDBC connection provider based on the
     * settings.
     * 
     * @param config     The plugin database configurations.
     * @param dataFolder The directory where configurations are stored.
     * @param logger     The plugin logger.
     * @return A ConnectionProvider backed by a HikariCP pool.
     */
    public static ConnectionProvider createProvider(
            DatabaseConfig config,
            File dataFolder,
            PluginLogger logger) {

        // Every database type goes through the same Hikari-backed provider; the type is read from
        // config inside it.
        return new HikariConnectionProvider(config, dataFolder, logger);
    }
}
