package io.syrefen.synclink.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Represents a single step in the database schema migration chain.
 * 
 */
public interface DatabaseMigration {

    /**
     * Returns the version number of this migration.
     */
    int getVersion();

    /**
     * Returns a readable name/description of the change.
     */
    String getMigrationName();

    /**
     * Executes the database modifications.
     *
     * @param connection        The active JDBC connection.
     * @param isSqlite          Whether the database is SQLite.
     * @throws SQLException On SQL failures.
     */
    void execute(Connection connection, boolean isSqlite) throws SQLException;
}
