/*
 * Persists Minecraft-Discord account links in the linked_players table through JDBC, running each
 * call as a CompletableFuture task on the supplied executor with its own connection, closed by
 * try-with-resources. The isSqlite flag, fixed at construction, picks which upsert dialect save
 * uses; all other statements are shared by both databases. Read failures are logged and turned
 * into empty results and delete failures into false, while save completes its future
 * exceptionally. exists and countAll are derived from findById and findAll.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.entity.LinkedPlayer;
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

public class SqlLinkedPlayerRepository implements LinkedPlayerRepository {

    private final ConnectionProvider connectionProvider;
    private final ExecutorService executor;
    private final PluginLogger logger;
    /**
     * True selects the SQLite ON CONFLICT upsert, and false the MySQL ON DUPLICATE KEY form.
     */
    private final boolean isSqlite;

    public SqlLinkedPlayerRepository(ConnectionProvider connectionProvider, ExecutorService executor, boolean isSqlite, PluginLogger logger) {
        this.connectionProvider = connectionProvider;
        this.executor = executor;
        this.isSqlite = isSqlite;
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Void> save(LinkedPlayer player) {
        return CompletableFuture.runAsync(() -> {
            // Inserts a new player or updates an existing one with the same uuid in one statement,
            // so callers need no prior exists check.
            String sql = isSqlite ? TableQueries.UPSERT_LINKED_PLAYER_SQLITE : TableQueries.UPSERT_LINKED_PLAYER_MYSQL;
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                // Positions 1 to 7 follow the column list of both upsert statements. linked_at is
                // bound but only used on first insert, so a player linked at T1 and saved again
                // with T2 keeps T1, while last_sync and last_seen take the new values.
                stmt.setString(1, player.uuid().toString());
                stmt.setString(2, player.minecraftUsername());
                stmt.setString(3, player.discordId());
                stmt.setString(4, player.discordUsername());
                stmt.setTimestamp(5, player.linkedAt());
                stmt.setTimestamp(6, player.lastSync());
                stmt.setTimestamp(7, player.lastSeen());
                stmt.executeUpdate();
            } catch (SQLException e) {
                // Wrapping the SQLException makes the returned future fail, so callers must handle
                // the error when they join or chain on it.
                logger.error("Failed to save LinkedPlayer: " + player.uuid(), e);
                throw new RuntimeException("Database error saving LinkedPlayer", e);
            }
        }, executor);
    }

    /**
     * Empty both for an unknown UUID and for a failed query.
     */
    @Override
    public CompletableFuture<Optional<LinkedPlayer>> findById(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.SELECT_LINKED_PLAYER_BY_UUID)) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to find LinkedPlayer by UUID: " + uuid, e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<LinkedPlayer>> findByDiscordId(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.SELECT_LINKED_PLAYER_BY_DISCORD)) {
                stmt.setString(1, discordId);
                try (ResultSet rs = stmt.executeQuery()) {
                    // discord_id is UNIQUE in the schema, so at most one row can match.
                    if (rs.next()) {
                        return Optional.of(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to find LinkedPlayer by Discord ID: " + discordId, e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> delete(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.DELETE_LINKED_PLAYER_BY_UUID)) {
                stmt.setString(1, uuid.toString());
                // True only when a row was removed; an unknown UUID and an SQL error both give
                // false.
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.error("Failed to delete LinkedPlayer: " + uuid, e);
                return false;
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> deleteByDiscordId(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            // An inline statement, not taken from TableQueries.
            String sql = "DELETE FROM linked_players WHERE discord_id = ?;";
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, discordId);
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.error("Failed to delete LinkedPlayer by Discord ID: " + discordId, e);
                return false;
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> exists(UUID uuid) {
        // A failed lookup reports false, because findById swallows the error.
        return findById(uuid).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<List<LinkedPlayer>> findAll() {
        return CompletableFuture.supplyAsync(() -> {
            List<LinkedPlayer> list = new ArrayList<>();
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(TableQueries.SELECT_ALL_LINKED_PLAYERS);
                 ResultSet rs = stmt.executeQuery()) {
                // On an SQL error the players mapped so far are returned, so the list may be
                // partial.
                while (rs.next()) {
                    list.add(mapResultSet(rs));
                }
            } catch (SQLException e) {
                logger.error("Failed to fetch all LinkedPlayers", e);
            }
            return list;
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> countAll() {
        // Loads and maps every row through findAll and takes the list size, so three stored
        // players give 3. A failed query gives the count of rows read before it failed, which is 0
        // if it failed at once.
        return findAll().thenApply(List::size);
    }

    /**
     * Column names must match the linked_players schema. A malformed uuid string makes
     * UUID.fromString throw, and the SQLException handlers do not catch it.
     */
    private LinkedPlayer mapResultSet(ResultSet rs) throws SQLException {
        return new LinkedPlayer(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("minecraft_username"),
                rs.getString("discord_id"),
                rs.getString("discord_username"),
                rs.getTimestamp("linked_at"),
                rs.getTimestamp("last_sync"),
                rs.getTimestamp("last_seen")
        );
    }
}
