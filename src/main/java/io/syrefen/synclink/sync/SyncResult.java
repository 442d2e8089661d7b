/*
 * Outcome of one sync run: success() keeps the role counts with a null reason, while failure()
 * zeroes both counts and keeps the reason.
 */
package io.syrefen.synclink.sync;

public record SyncResult(
        boolean success,
        int rolesAdded,
        int rolesRemoved,
        long durationMs,
        String failureReason
) {
    public static SyncResult success(int added, int removed, long durationMs) {
        return new SyncResult(true, added, removed, durationMs, null);
    }

    public static SyncResult failure(String reason, long durationMs) {
        return new SyncResult(false, 0, 0, durationMs, reason);
    }
}
