package io.syrefen.synclink.database.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Specifies the interface for a standard JDBC database connection pool.
 * 
 */
public interface ConnectionProvider extends AutoCloseable {

    /**
     * Borrows a database connection from the pool.
     * Callers must ensure the connection is closed inside a 'try-with-resources'
     * block to return it to the pool.
     * 
     * @return A live SQL connection.
     * @throws SQLException If retrieving a connection fails.
     */
    Connection getConnection() throws SQLException;

    /**
     * Checks whether the provider pool has been closed.
     * 
     * @return true if the connection pool is closed.
     */
    boolean isClosed();

    /**
     * Safely closes all connections, terminating database pools and freeing native
     * or remote resources.
     */
    @Override
    void close();

}
