/*
 * Stores and reads link codes in the link_codes table with plain JDBC, wrapping each blocking call
 * in a CompletableFuture run on the supplied executor. Every method opens its own connection from
 * the provider and closes it, along with the statement and result set, through try-with-resources,
 * so no connection is held between calls. SQL failures are logged and then handled per method:
 * save completes its future exceptionally, lookups yield an empty Optional or list, and the update
 * and delete methods yield 0 or false. exists is layered on findById rather than running its own
 * query.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.query.TableQueries;
import io.syrefen.synclink.utils.PluginLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Synchronous JDBC repository implementation executing within an ExecutorService.
 */
public class SqlLinkCodeRepository implements LinkCodeRepository {

    private final ConnectionProvider connectionProvider;
    /**
     * Runs all the blocking JDBC work; this class only submits tasks to it and never shuts it
     * down.
     */
    private final ExecutorService executor;
    private final PluginLogger logger;

    public SqlLinkCodeRepository(ConnectionProvider connectionProvider, ExecutorService executor, PluginLogger logger) {
        this.connectionProvider = connectionProvider;
        this.executor = executor;
        this.logger = logger;
    }

    /**
     * A plain INSERT, so a code already present violates the primary key. The resulting
     * SQLException is logged and rethrown wrapped in a RuntimeException, which completes the
     * returned future exceptionally rather than silently.
     */
    @Override
    public CompletableFuture<Void> save(LinkCode linkCode) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.INSERT_LINK_CODE)) {
                stmt.setString(1, linkCode.code());
                stmt.setString(2, linkCode.uuid().toString());
                stmt.setTimestamp(3, linkCode.createdAt());
                stmt.setTimestamp(4, linkCode.expiresAt());
                stmt.setBoolean(5, linkCode.used());
                stmt.executeUpdate();
            } catch (SQLException e) {
                logger.error("Failed to save LinkCode: " + linkCode.code(), e);
                throw new RuntimeException("Database error saving LinkCode", e);
            }
        }, executor);
    }

    /**
     * Returns empty both when no row matches and when the query fails, and does not look at the
     * used flag or the expiry.
     */
    @Override
    public CompletableFuture<Optional<LinkCode>> findById(String code) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.SELECT_LINK_CODE)) {
                stmt.setString(1, code);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to find LinkCode by code: " + code, e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<LinkCode>> findActiveByUuid(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.SELECT_LINK_CODE_BY_UUID)) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first row the query yields is examined. The query has no ORDER BY,
                    // so with several unused codes for one UUID the row checked is whichever the
                    // database returns first, and if that row has expired the result is empty.
                    if (rs.next()) {
                        LinkCode code = mapResultSet(rs);
                        if (!code.isExpired()) {
                            return Optional.of(code);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to find active LinkCode for UUID: " + uuid, e);
            }
            return Optional.empty();
        }, executor);
    }

    /**
     * Counts every code for the UUID, used or not; 0 means either that none existed or that the
     * delete failed.
     */
    @Override
    public CompletableFuture<Integer> deleteByUuid(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM link_codes WHERE uuid = ?;";
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                return stmt.executeUpdate();
            } catch (SQLException e) {
                logger.error("Failed to delete LinkCodes for UUID: " + uuid, e);
                return 0;
            }
        }, executor);
    }

    /**
     * Yields true when the code's row was matched and updated, and false for an unknown code or an
     * SQL error.
     */
    @Override
    public CompletableFuture<Boolean> markAsUsed(String code) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.UPDATE_LINK_CODE_USED)) {
                stmt.setBoolean(1, true);
                stmt.setString(2, code);
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.error("Failed to mark LinkCode as used: " + code, e);
                return false;
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> purgeExpired() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.DELETE_EXPIRED_LINK_CODES)) {
                // The cutoff comes from the JVM clock, not the database clock, so expires_at
                // values must be written on the same time basis for the comparison to hold.
                stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                return stmt.executeUpdate();
            } catch (SQLException e) {
                logger.error("Failed to purge expired LinkCodes", e);
                return 0;
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> delete(String code) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM link_codes WHERE code = ?;";
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, code);
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.error("Failed to delete LinkCode: " + code, e);
                return false;
            }
        }, executor);
    }

    /**
     * Inherits findById's error handling, so a failed query reports false rather than an error.
     */
    @Override
    public CompletableFuture<Boolean> exists(String code) {
        return findById(code).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<List<LinkCode>> findAll() {
        return CompletableFuture.supplyAsync(() -> {
            List<LinkCode> list = new ArrayList<>();
            String sql = "SELECT * FROM link_codes;";
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                // Rows read before an SQL error stay in the list, so a failure mid-iteration
                // returns a partial list instead of an empty one.
                while (rs.next()) {
                    list.add(mapResultSet(rs));
                }
            } catch (SQLException e) {
                logger.error("Failed to fetch all LinkCodes", e);
            }
            return list;
        }, executor);
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed stored uuid. That is not an
     * SQLException, so it escapes the catch blocks and completes the calling method's future
     * exceptionally.
     */
    private LinkCode mapResultSet(ResultSet rs) throws SQLException {
        return new LinkCode(
                rs.getString("code"),
                UUID.fromString(rs.getString("uuid")),
                rs.getTimestamp("created_at"),
                rs.getTimestamp("expires_at"),
                rs.getBoolean("used")
        );
    }
}
