/*
 * Keeps a per-player lock that expires five seconds after it is taken, so a sync triggered for a
 * UUID whose lock is still live is refused; all callers share one map of lock timestamps.
 */
package io.syrefen.synclink.sync.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoopProtection {
    private final Map<UUID, Long> activeLocks = new ConcurrentHashMap<>();
    private static final long LOCK_TIMEOUT_MS = 5000; // 5 seconds

    public boolean acquireLock(UUID uuid) {
        if (uuid == null) return false;
        long now = System.currentTimeMillis();
        
        // Clean up stale locks
        activeLocks.entrySet().removeIf(entry -> (now - entry.getValue()) >= LOCK_TIMEOUT_MS);
        
        Long timestamp = activeLocks.get(uuid);
        if (timestamp != null && (now - timestamp) < LOCK_TIMEOUT_MS) {
            return false; // Locked
        }
        
        activeLocks.put(uuid, now);
        return true;
    }

    public void releaseLock(UUID uuid) {
        if (uuid != null) {
            activeLocks.remove(uuid);
        }
    }

    public boolean isLocked(UUID uuid) {
        if (uuid == null) return false;
        Long timestamp = activeLocks.get(uuid);
        if (timestamp == null) return false;
        if (System.currentTimeMillis() - timestamp >= LOCK_TIMEOUT_MS) {
            activeLocks.remove(uuid);
            return false;
        }
        return true;
    }

    public void clear() {
        activeLocks.clear();
    }
}
