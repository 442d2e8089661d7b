package io.syrefen.synclink.linking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Independent, thread-safe utility to track cooldown times for verification
 * code generation.
 */
public class LinkCooldownManager {

    /**
     * Holds the last generation time in epoch milliseconds per player; entries stay until reset.
     */
    private final Map<UUID, Long> lastGenerationTime = new ConcurrentHashMap<>();

    /**
     * Checks how many seconds are remaining until the user can generate a code
     * again.
     * Returns 0 if cooldown has expired or is disabled.
     */
    public long getRemainingCooldownSeconds(UUID uuid, int cooldownSeconds) {
        // A cooldown of zero or less turns the check off.
        if (cooldownSeconds <= 0) {
            return 0L;
        }

        Long last = lastGenerationTime.get(uuid);
        if (last == null) {
            return 0L;
        }

        long elapsedMs = System.currentTimeMillis() - last;
        // Multiplies by a long literal so large second values do not overflow int.
        long cooldownMs = cooldownSeconds * 1000L;

        if (elapsedMs < cooldownMs) {
            // Rounds up so a partial second still counts as one; for example 1,200 ms left gives
            // 2.
            return (cooldownMs - elapsedMs + 999L) / 1000L; // round up
        }
        return 0L;
    }

    /**
     * Records the generation time for a player.
     */
    public void recordGeneration(UUID uuid) {
        // Overwrites any earlier time, so the cooldown restarts from the latest generation.
        lastGenerationTime.put(uuid, System.currentTimeMillis());
    }

    /**
     * Resets cooldown for a specific user.
     */
    public void resetCooldown(UUID uuid) {
        lastGenerationTime.remove(uuid);
    }
}
