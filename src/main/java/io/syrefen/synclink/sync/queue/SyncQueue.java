package io.syrefen.synclink.sync.queue;

import io.syrefen.synclink.utils.PluginLogger;

import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue of pending role-sync tasks that holds at most one task per player UUID at a time; a player
 * can be offered again once their task has been polled.
 */
public class SyncQueue {
    private final Queue<SyncTask> queue = new ConcurrentLinkedQueue<>();
    private final Set<UUID> queuedPlayers = ConcurrentHashMap.newKeySet();
    private final PluginLogger logger;

    public SyncQueue(PluginLogger logger) {
        this.logger = logger;
    }

    public boolean offer(SyncTask task) {
        // Tasks without a context are rejected, because the UUID used for deduplication comes from
        // the context.
        if (task == null || task.getContext() == null) return false;
        UUID uuid = task.getContext().uuid();
        // The UUID is recorded before the task is queued, so a poll can never remove a UUID that
        // has not yet been added; add is atomic, so of two concurrent offers only one queues.
        if (!queuedPlayers.add(uuid)) {
            logger.debug("Deduplicated sync request for player UUID: " + uuid);
            return false;
        }
        queue.offer(task);
        return true;
    }

    public SyncTask poll() {
        SyncTask task = queue.poll();
        if (task != null && task.getContext() != null) {
            // Removing the UUID on poll, rather than on completion, lets a new request for the
            // same player queue while the earlier one is still running.
            queuedPlayers.remove(task.getContext().uuid());
        }
        return task;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Both collections are cleared so that no UUID is left blocking future offers.
     */
    public void clear() {
        queue.clear();
        queuedPlayers.clear();
    }
}
