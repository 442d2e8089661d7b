/*
 * Pairs one player's SyncContext with the RoleSyncService that runs it and a retry counter. The
 * scheduler reads and increments that counter to decide whether, and after what delay, a failed
 * run is queued again.
 */
package io.syrefen.synclink.sync.queue;

import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.service.RoleSyncService;

import java.util.concurrent.CompletableFuture;

public class SyncTask {
    private final SyncContext context;
    private final RoleSyncService service;
    private int retries = 0;
    private static final int MAX_RETRIES = 3;

    public SyncTask(SyncContext context, RoleSyncService service) {
        this.context = context;
        this.service = service;
    }

    public SyncContext getContext() {
        return context;
    }

    public int getRetries() {
        return retries;
    }

    public boolean canRetry() {
        return retries < MAX_RETRIES;
    }

    public void incrementRetry() {
        this.retries++;
    }

    public CompletableFuture<Boolean> execute() {
        // A null result counts as a failure, so it is retried exactly like an unsuccessful one.
        return service.executeSync(context).thenApply(res -> res != null && res.success());
    }
}
