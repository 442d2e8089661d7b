/*
 * Stores plugin settings as key/value rows in the plugin_settings table, running every query on
 * the supplied executor and returning a CompletableFuture. Reads go through getValue, which
 * findById and exists build on; writes go through setValue, which save delegates to. Each call
 * borrows its own connection from the provider and closes it in try-with-resources. Failures are
 * logged. Reads and delete turn them into empty, false or a partial list, while setValue completes
 * its future exceptionally.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.entity.PluginSetting;
import io.syrefen.synclink.utils.PluginLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class SqlPluginSettingsRepository implements PluginSettingsRepository {
    private final ConnectionProvider connectionProvider;
    private final ExecutorService executor;
    /**
     * Chooses the upsert dialect in setValue: true selects SQLite's ON CONFLICT form, false the ON
     * DUPLICATE KEY form.
     */
    private final boolean isSqlite;
    private final PluginLogger logger;

    public SqlPluginSettingsRepository(ConnectionProvider connectionProvider, ExecutorService executor, boolean isSqlite, PluginLogger logger) {
        this.connectionProvider = connectionProvider;
        this.executor = executor;
        this.isSqlite = isSqlite;
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Void> save(PluginSetting setting) {
        return setValue(setting.key(), setting.value());
    }

    @Override
    public CompletableFuture<Optional<String>> getValue(String key) {
        // A missing row and a SQLException both yield Optional.empty(), so callers cannot tell a
        // failed read from an absent key.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT setting_value FROM plugin_settings WHERE setting_key = ?;")) {
                stmt.setString(1, key);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // A row whose setting_value is NULL also yields empty, so exists reports
                        // false for it and findById returns nothing.
                        return Optional.ofNullable(rs.getString("setting_value"));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get plugin setting key: " + key, e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Void> setValue(String key, String value) {
        return CompletableFuture.runAsync(() -> {
            // Both statements insert or overwrite in one round trip, but only when setting_key is
            // a primary or unique key; without that constraint each call adds another row.
            String sql = isSqlite
                    ? "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?) " +
                      "ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value;"
                    : "INSERT INTO plugin_settings (setting_key, setting_value) VALUES (?, ?) " +
                      "ON DUPLICATE KEY UPDATE setting_value = VALUES(setting_value);";

            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, key);
                stmt.setString(2, value);
                stmt.executeUpdate();
            } catch (SQLException e) {
                logger.error("Failed to set plugin setting key: " + key, e);
                // Rethrowing makes the returned future complete exceptionally, unlike the other
                // methods, so callers of save and setValue see the failure.
                throw new RuntimeException("Database error setting plugin setting", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<PluginSetting>> findById(String key) {
        // The key comes from the argument rather than the row, since getValue selects only
        // setting_value.
        return getValue(key).thenApply(opt -> opt.map(val -> new PluginSetting(key, val)));
    }

    @Override
    public CompletableFuture<Boolean> delete(String key) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM plugin_settings WHERE setting_key = ?;")) {
                stmt.setString(1, key);
                // True only when at least one row was removed; deleting an absent key gives false,
                // as does a database error.
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                logger.error("Failed to delete plugin setting: " + key, e);
                return false;
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> exists(String key) {
        return getValue(key).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<List<PluginSetting>> findAll() {
        return CompletableFuture.supplyAsync(() -> {
            List<PluginSetting> list = new ArrayList<>();
            String sql = "SELECT * FROM plugin_settings;";
            try (Connection conn = connectionProvider.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(new PluginSetting(
                            rs.getString("setting_key"),
                            rs.getString("setting_value")
                    ));
                }
            } catch (SQLException e) {
                logger.error("Failed to fetch all plugin settings", e);
            }
            // If iteration fails midway, the rows read before the error are still returned.
            return list;
        }, executor);
    }
}
