/*
 * Brings the schema up to date by running registered migration steps in version order on one
 * borrowed connection. The constructor registers the V1 step, and registerMigration re-sorts the
 * list so later additions still run in version order. executeMigrations makes sure schema_version
 * exists and reads the highest recorded version. It then applies each step with a greater version
 * in its own transaction, inserting that version before commit. A failing step is rolled back and
 * ends the run with an SQLException.
 */
package io.syrefen.synclink.database.migration;

import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.utils.PluginLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Coordinates the database schema initialization and migrations.
 */
public class DatabaseMigrationManager {

    private final ConnectionProvider connectionProvider;
    private final PluginLogger logger;
    private final boolean isSqlite;
    /**
     * Sorted by version after every registration. If two steps share a version, only the first
     * runs, because the second no longer exceeds currentVersion.
     */
    private final List<DatabaseMigration> migrations = new ArrayList<>();

    public DatabaseMigrationManager(ConnectionProvider connectionProvider, boolean isSqlite,
            PluginLogger logger) {
        this.connectionProvider = connectionProvider;
        this.isSqlite = isSqlite;
        this.logger = logger;

        // Register migration steps
        registerMigration(new V1InitialSchemaMigration());
    }

    /**
     * Adds a migration to the plan
     */
    public void registerMigration(DatabaseMigration migration) {
        migrations.add(migration);
        migrations.sort(Comparator.comparingInt(DatabaseMigration::getVersion));
    }

    /**
     * Gathers current schema version and executes necessary upgrades sequentially.
     * 
     * @return final schema version after migrations.
     * @throws SQLException if schema tables cannot be accessed or updated.
     */
    public int executeMigrations() throws SQLException {
        try (Connection connection = connectionProvider.getConnection()) {
            // 1. Ensure schema_version table exists
            try (Statement statement = connection.createStatement()) {
                // Created before the version is read, so the MAX query on a fresh database finds
                // an empty table rather than a missing one.
                statement.execute("CREATE TABLE IF NOT EXISTS schema_version (\n    version INT PRIMARY KEY,\n    applied_at TIMESTAMP NOT NULL\n);\n");
            }

            // 2. Determine the active schema version in this server
            int currentVersion = getCurrentVersion(connection);
            logger.info("Current Database Schema Version: " + currentVersion);

            // 3. Execute unapplied migrations sequentially
            for (DatabaseMigration migration : migrations) {
                // Example: with a recorded maximum of 1, V1 is skipped and a version 2 step would
                // run; on an empty database the version reads 0 and V1 runs.
                if (migration.getVersion() > currentVersion) {
                    logger.info("Applying Migration " + migration.getVersion() + ": " + migration.getMigrationName()
                            + "...");

                    connection.setAutoCommit(false); // Open manual migration transaction
                    try {
                        migration.execute(connection, isSqlite);
                        // The version row is written in the step's transaction, so it is committed
                        // only after execute returns without an exception.
                        recordMigration(connection, migration.getVersion());
                        connection.commit(); // Successfully updated

                        // Advanced only after commit, so the value returned at the end is the last
                        // version this run committed, or the starting version if nothing ran.
                        currentVersion = migration.getVersion();
                        logger.info("Successfully applied Migration " + migration.getVersion());
                    } catch (Exception e) {
                        connection.rollback(); // Halt and safely rollback on structural failures
                        logger.error("Migration " + migration.getVersion() + " failed! Transaction rolled back.", e);
                        throw new SQLException("Schema migration failed at step " + migration.getVersion(), e);
                    } finally {
                        // Runs after either commit or rollback, so the connection is released in
                        // auto-commit mode.
                        connection.setAutoCommit(true); // Restore auto-commit mode
                    }
                }
            }

            return currentVersion;
        }
    }

    private int getCurrentVersion(Connection connection) throws SQLException {
        String sql = "SELECT MAX(version) FROM schema_version;";
        try (PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                // MAX over an empty table yields one row holding SQL NULL, which getInt reports as
                // 0, so a fresh database reads as version 0.
                return rs.getInt(1);
            }
        }
        return 0; // No schema applied yet
    }

    private void recordMigration(Connection connection, int version) throws SQLException {
        String sql = "INSERT INTO schema_version (version, applied_at) VALUES (?, ?);";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, version);
            statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            statement.executeUpdate();
        }
    }
}
