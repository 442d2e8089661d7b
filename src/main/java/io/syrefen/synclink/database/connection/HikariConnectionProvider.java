/*
 * Opens one HikariCP pool from DatabaseConfig when constructed and hands out connections from it
 * until closed. The database type picks the driver and JDBC URL: SQLITE points at a file under the
 * data folder, while every other type is sent through the MySQL driver with host, port, database
 * and credentials. Pool size, minimum idle, connection timeout and max lifetime are applied the
 * same way for every type.
 */
package io.syrefen.synclink.database.connection;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import io.syrefen.synclink.config.DatabaseConfig;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * HikariCP pool for every database type: SQLite on a file in the data folder, MySQL and MariaDB
 * over the network through Connector/J.
 */
public class HikariConnectionProvider implements ConnectionProvider {

    private final HikariDataSource dataSource;

    public HikariConnectionProvider(DatabaseConfig config, File dataFolder, PluginLogger logger) {
        HikariConfig hikari = new HikariConfig();
        // The pool is named after the type, e.g. "SyncLink-SQLITE", which makes its threads and
        // log lines easy to tell apart.
        hikari.setPoolName("SyncLink-" + config.type().name());

        if (config.type() == DatabaseConfig.DatabaseType.SQLITE) {
            // The data folder must exist before SQLite can create its database file in it; the
            // absolute path keeps the URL independent of the working directory.
            dataFolder.mkdirs();
            hikari.setDriverClassName("org.sqlite.JDBC");
            hikari.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, config.sqliteFile()).getAbsolutePath());
        } else {
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikari.setJdbcUrl("jdbc:mysql://" + config.host() + ":" + config.port() + "/" + config.database()
                    + "?useSSL=" + config.useSsl() + "&allowPublicKeyRetrieval=true&characterEncoding=utf8");
            hikari.setUsername(config.username());
            hikari.setPassword(config.password());
        }

        hikari.setMaximumPoolSize(config.poolSize());
        hikari.setMinimumIdle(config.minimumIdle());
        hikari.setConnectionTimeout(config.connectionTimeoutMs());
        hikari.setMaxLifetime(config.maxLifetimeMs());

        logger.debug("Opening " + config.type().name() + " connection pool (size " + config.poolSize() + ")");
        // Creating the HikariDataSource from a config starts the pool here, so connection problems
        // surface from this constructor rather than on the first getConnection.
        this.dataSource = new HikariDataSource(hikari);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public boolean isClosed() {
        return dataSource.isClosed();
    }

    @Override
    public void close() {
        // The isClosed guard makes repeated close calls do nothing after the first.
        if (!dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
