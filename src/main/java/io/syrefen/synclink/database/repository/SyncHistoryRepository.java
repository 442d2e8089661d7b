/*
 * Extends the generic repository for SyncHistory with Long ids, adding an asynchronous log write
 * per UUID and a capped lookup of a UUID's recent entries.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.entity.SyncHistory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface SyncHistoryRepository extends Repository<SyncHistory, Long> {
    CompletableFuture<Void> logHistory(UUID uuid, String action, String details);
    CompletableFuture<List<SyncHistory>> findRecentByUuid(UUID uuid, int limit);
}
