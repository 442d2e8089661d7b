/*
 * Reads and writes sync_history rows through short-lived connections from the ConnectionProvider,
 * running every statement as a task on the supplied ExecutorService and returning a
 * CompletableFuture for it. logHistory and save insert rows; findRecentByUuid, findById and
 * findAll read rows and turn each one into a SyncHistory through mapResultSet; delete removes one
 * row and exists reuses findById. Writes fail their future on an SQLException, while reads log it
 * and complete with an empty result instead.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.entity.SyncHistory;
import io.syrefen.synclink.database.query.TableQueries;
import io.syrefen.synclink.utils.PluginLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Synchronous JDBC repository over the sync_history table, executing within an ExecutorService.
 */
public class SqlSyncHistoryRepository implements SyncHistoryRepository {

    private final ConnectionProvider connectionProvider;
    private final ExecutorService executor;
    private final PluginLogger logger;

    public SqlSyncHistoryRepository(ConnectionProvider connectionProvider, ExecutorService executor, PluginLogger logger) {
        this.connectionProvider = connectionProvider;
        this.executor = executor;
        this.logger = logger;
    }

    /**
     * Builds a SyncHistory with id 0 and a null createdAt and passes it to save, which never reads
     * the id; the null timestamp is bound as-is to the insert's fourth parameter.
     */
    @Override
    public CompletableFuture<Void> logHistory(UUID uuid, String action, String details) {
        return save(new SyncHistory(0L, uuid, action, details, null));
    }

    /**
     * Always inserts a new row; the entity's id is ignored and assigned by the database.
     */
    @Override
    public CompletableFuture<Void> save(SyncHistory history) {
        // The try-with-resources returns the connection to the pool and closes the statement even
        // when the update fails.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.INSERT_SYNC_HISTORY)) {
                stmt.setString(1, history.uuid().toString());
                stmt.setString(2, history.action());
                stmt.setString(3, history.details());
                stmt.setTimestamp(4, history.createdAt());
                stmt.executeUpdate();
            } catch (SQLException e) {
                logger.error("Failed to save sync history for UUID: " + history.uuid(), e);
                // Rethrowing makes the returned future complete exceptionally, so callers can
                // react to a failed insert, unlike the read methods below.
                throw new RuntimeException("Database error saving sync history", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<SyncHistory>> findRecentByUuid(UUID uuid, int limit) {
        // On an SQLException the error is logged and whatever rows were collected so far are
        // returned, so an empty list can mean either no history or a failed query.
        return CompletableFuture.supplyAsync(() -> {
            List<SyncHistory> list = new ArrayList<>();
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.SELECT_SYNC_HISTORY_BY_UUID)) {
                stmt.setString(1, uuid.toString());
                // The limit is bound as the query's second parameter, e.g. limit 5 returns at most
                // five rows for that UUID.
                stmt.setInt(2, limit);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        list.add(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to fetch sync history for UUID: " + uuid, e);
            }
            return list;
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<SyncHistory>> findById(Long id) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT * FROM sync_history WHERE id = ?;")) {
                stmt.setLong(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // Only the first row is read; ids are matched with equality, so at most
                        // one row is expected.
                        return Optional.of(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to find sync history by id: " + id, e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> delete(Long id) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM sync_history WHERE id = ?;")) {
                stmt.setLong(1, id);
                // True only when at least one row was removed; a missing id and a database error
                // both give false.
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.error("Failed to delete sync history: " + id, e);
                return false;
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> exists(Long id) {
        // A failed lookup completes findById with an empty Optional, so it reports false here.
        return findById(id).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<List<SyncHistory>> findAll() {
        // Loads the whole table into one list in memory.
        return CompletableFuture.supplyAsync(() -> {
            List<SyncHistory> list = new ArrayList<>();
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT * FROM sync_history;");
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(mapResultSet(rs));
                }
            } catch (SQLException e) {
                logger.error("Failed to fetch all sync history", e);
            }
            return list;
        }, executor);
    }

    /**
     * Column names must match the sync_history schema; a stored uuid that is not a valid UUID
     * string makes UUID.fromString throw IllegalArgumentException, which is not caught by the
     * SQLException handlers and fails the returned future.
     */
    private SyncHistory mapResultSet(ResultSet rs) throws SQLException {
        return new SyncHistory(
                rs.getLong("id"),
                UUID.fromString(rs.getString("uuid")),
                rs.getString("action"),
                rs.getString("details"),
                rs.getTimestamp("created_at"));
    }
}
