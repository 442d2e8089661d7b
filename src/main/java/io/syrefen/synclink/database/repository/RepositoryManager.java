/*
 * Builds the four SQL repositories once at construction, handing each the same connection
 * provider, executor and logger. Callers then reach them through getters typed as the repository
 * interfaces.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.concurrent.ExecutorService;

/**
 * Aggregates the repository implementations.
 */
public class RepositoryManager {
    private final LinkedPlayerRepository linkedPlayerRepository;
    private final LinkCodeRepository linkCodeRepository;
    private final PluginSettingsRepository pluginSettingsRepository;
    private final SyncHistoryRepository syncHistoryRepository;

    /**
     * Only the linked-player and settings repositories receive isSqlite, because they choose
     * between SQLite and MySQL upsert statements; the other two are not given the flag.
     */
    public RepositoryManager(ConnectionProvider connectionProvider, ExecutorService executor, boolean isSqlite, PluginLogger logger) {
        this.linkedPlayerRepository = new SqlLinkedPlayerRepository(connectionProvider, executor, isSqlite, logger);
        this.linkCodeRepository = new SqlLinkCodeRepository(connectionProvider, executor, logger);
        this.pluginSettingsRepository = new SqlPluginSettingsRepository(connectionProvider, executor, isSqlite, logger);
        this.syncHistoryRepository = new SqlSyncHistoryRepository(connectionProvider, executor, logger);
    }

    public LinkedPlayerRepository getLinkedPlayerRepository() {
        return linkedPlayerRepository;
    }

    public LinkCodeRepository getLinkCodeRepository() {
        return linkCodeRepository;
    }

    public PluginSettingsRepository getPluginSettingsRepository() {
        return pluginSettingsRepository;
    }

    public SyncHistoryRepository getSyncHistoryRepository() {
        return syncHistoryRepository;
    }
}
