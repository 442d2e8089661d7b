/*
 * Immutable request record for one sync. The compact constructor throws on a null UUID and
 * replaces a null direction, a null trigger or a non-positive timestamp with BOTH, MANUAL_SYNC or
 * the current time.
 */
package io.syrefen.synclink.sync;

import java.util.UUID;

public record SyncContext(
        UUID uuid,
        String discordId,
        SyncDirection direction,
        SyncTrigger trigger,
        long timestampMs
) {
    public SyncContext {
        if (uuid == null) {
            throw new IllegalArgumentException("UUID cannot be null");
        }
        if (direction == null) {
            direction = SyncDirection.BOTH;
        }
        if (trigger == null) {
            trigger = SyncTrigger.MANUAL_SYNC;
        }
        if (timestampMs <= 0) {
            timestampMs = System.currentTimeMillis();
        }
    }
}
