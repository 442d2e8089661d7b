/*
 * Checks LinkCooldownManager's per-player arithmetic: remaining seconds count from the recorded
 * generation, round up, depend on the cooldown length passed on each call, and drop to 0 after a
 * reset or once the time has passed.
 */
package io.syrefen.synclink.linking;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkCooldownManagerTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty manager.
     */
    private final LinkCooldownManager cooldowns = new LinkCooldownManager();
    private final UUID steve = UUID.randomUUID();
    private final UUID alex = UUID.randomUUID();

    @Test
    void cooldownStartsAtGenerationRoundsUpAndIsPerPlayer() {
        assertEquals(0, cooldowns.getRemainingCooldownSeconds(steve, 3));
        cooldowns.recordGeneration(steve);
        assertEquals(3, cooldowns.getRemainingCooldownSeconds(steve, 3)); // a few ms gone still counts as 3 s
        assertEquals(0, cooldowns.getRemainingCooldownSeconds(alex, 3));
        assertEquals(0, cooldowns.getRemainingCooldownSeconds(steve, 0)); // 0 turns the cooldown off
        // Integer.MAX_VALUE seconds in milliseconds exceeds int range; a result above two billion
        // shows it is computed in long.
        assertTrue(cooldowns.getRemainingCooldownSeconds(steve, Integer.MAX_VALUE) > 2_000_000_000L); // no int overflow
        cooldowns.resetCooldown(steve);
        assertEquals(0, cooldowns.getRemainingCooldownSeconds(steve, 3));
    }

    @Test
    void cooldownEndsWhenItsTimeHasPassed() throws InterruptedException {
        cooldowns.recordGeneration(steve);
        // 1,100 ms: past the one-second cooldown with a margin for timing.
        Thread.sleep(1_100);
        assertEquals(0, cooldowns.getRemainingCooldownSeconds(steve, 1));
    }
}
