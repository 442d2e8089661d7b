/*
 * Creates the initial tables (schema_version, linked_players, link_codes, plugin_settings and
 * sync_history) and then four secondary indexes. Every statement uses IF NOT EXISTS, so running it
 * against a database that already has these tables leaves them as they are. Only sync_history
 * changes with the dialect, in how its id column auto-increments.
 */
package io.syrefen.synclink.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * V1 Schema setup migration.
 * Table definitions for both MySQL and SQLite.
 */
public class V1InitialSchemaMigration implements DatabaseMigration {

    @Override
    public int getVersion() {
        // 1 exceeds the 0 that an empty schema_version table yields, so this step runs on the
        // first startup against a new database.
        return 1;
    }

    @Override
    public String getMigrationName() {
        return "V1_Initial_Schema_And_Indexes";
    }

    @Override
    public void execute(Connection connection, boolean isSqlite) throws SQLException {
        // One Statement runs every DDL command in order and is closed once the tables and indexes
        // are done or an exception escapes.
        try (var statement = connection.createStatement()) {
            // 1. Database schema tracking table
            statement.execute("CREATE TABLE IF NOT EXISTS schema_version (\n    version INT PRIMARY KEY,\n    applied_at TIMESTAMP NOT NULL\n);\n");

            // 2. Linked Players table
            statement.execute("CREATE TABLE IF NOT EXISTS linked_players (\n    uuid VARCHAR(36) PRIMARY KEY,\n    minecraft_username VARCHAR(16) NOT NULL,\n    discord_id VARCHAR(32) NOT NULL UNIQUE,\n    discord_username VARCHAR(64) NOT NULL,\n    linked_at TIMESTAMP NOT NULL,\n    last_sync TIMESTAMP NOT NULL,\n    last_seen TIMESTAMP NOT NULL\n);\n");

            // 3. Link Codes table
            statement.execute("CREATE TABLE IF NOT EXISTS link_codes (\n    code VARCHAR(12) PRIMARY KEY,\n    uuid VARCHAR(36) NOT NULL,\n    created_at TIMESTAMP NOT NULL,\n    expires_at TIMESTAMP NOT NULL,\n    used BOOLEAN NOT NULL DEFAULT 0\n);\n");

            // 4. Plugin Settings table - Key/Value settings store
            statement.execute("CREATE TABLE IF NOT EXISTS plugin_settings (\n    setting_key VARCHAR(64) PRIMARY KEY,\n    setting_value TEXT NOT NULL\n);\n");

            // 5. Sync History table - Dialect-specific auto-increment IDs
            if (isSqlite) {
                // SQLite takes INTEGER PRIMARY KEY AUTOINCREMENT for its auto-numbered id, while
                // the other branch uses BIGINT AUTO_INCREMENT.
                statement.execute("CREATE TABLE IF NOT EXISTS sync_history (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    uuid VARCHAR(36) NOT NULL,\n    action VARCHAR(64) NOT NULL,\n    details TEXT NOT NULL,\n    created_at TIMESTAMP NOT NULL\n);\n");
            } else {
                statement.execute("CREATE TABLE IF NOT EXISTS sync_history (\n    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n    uuid VARCHAR(36) NOT NULL,\n    action VARCHAR(64) NOT NULL,\n    details TEXT NOT NULL,\n    created_at TIMESTAMP NOT NULL\n);\n");
            }

            // 6. Secondary indexes
            try {
                // All four index statements share one try block, so if one throws, the ones after
                // it are skipped and the migration still succeeds without them.
                statement.execute("CREATE INDEX IF NOT EXISTS idx_linked_players_discord ON linked_players (discord_id);\n");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_link_codes_expires ON link_codes (expires_at, used);\n");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_link_codes_uuid ON link_codes (uuid);\n");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_sync_history_uuid ON sync_history (uuid, created_at);\n");
            } catch (SQLException ignored) {
                // Index creation failures (existing indexes, unsupported syntax) are ignored
            }
        }
    }
}
