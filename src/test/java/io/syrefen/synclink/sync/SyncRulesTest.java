/*
 * Unit-tests three pieces without a server. SyncQueue keeps one pending task per player and hands
 * tasks out in order. LoopProtection keeps a per-player lock that is freed by release or after
 * five seconds. RoleMappingCache keeps a group index and a role-id index that must agree after
 * each put and remove.
 */
package io.syrefen.synclink.sync;

import io.syrefen.synclink.sync.mapping.RoleMappingCache;
import io.syrefen.synclink.sync.mapping.RoleMappingRecord;
import io.syrefen.synclink.sync.queue.SyncQueue;
import io.syrefen.synclink.sync.queue.SyncTask;
import io.syrefen.synclink.sync.service.LoopProtection;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under role sync: the queue, loop protection and the mapping cache. */
class SyncRulesTest {

    private static final UUID STEVE = UUID.randomUUID();
    private static final UUID ALEX = UUID.randomUUID();

    private static SyncTask task(UUID uuid) {
        // The task's second argument is passed as null; these tests never read it.
        return new SyncTask(new SyncContext(uuid, null, SyncDirection.BOTH, SyncTrigger.MANUAL_SYNC, 0), null);
    }

    @Test
    void queueHoldsOneTaskPerPlayerAndATaskRetriesThreeTimes() {
        SyncQueue queue = new SyncQueue(new PluginLogger(Logger.getAnonymousLogger()));
        assertTrue(queue.offer(task(STEVE)));
        // A second offer for a player who is still queued is refused.
        assertFalse(queue.offer(task(STEVE)));
        assertTrue(queue.offer(task(ALEX)));
        // Tasks come out in the order they were offered.
        assertEquals(STEVE, queue.poll().getContext().uuid());
        // Once taken, the player can be queued again (a retry, say) while the first still runs.
        assertTrue(queue.offer(task(STEVE)));
        // Alex plus Steve's new task.
        assertEquals(2, queue.size());

        SyncTask task = task(STEVE);
        // canRetry is true before each of three increments and false after the third.
        for (int retry = 1; retry <= 3; retry++) {
            assertTrue(task.canRetry());
            task.incrementRetry();
        }
        assertFalse(task.canRetry());
    }

    @Test
    void loopProtectionLocksAPlayerUntilReleaseOrFiveSeconds() throws InterruptedException {
        LoopProtection protection = new LoopProtection();
        assertTrue(protection.acquireLock(STEVE));
        assertFalse(protection.acquireLock(STEVE));
        assertTrue(protection.isLocked(STEVE));
        assertFalse(protection.isLocked(ALEX));
        protection.releaseLock(STEVE);
        assertFalse(protection.isLocked(STEVE));

        assertTrue(protection.acquireLock(STEVE));
        // 5,050 ms leaves 50 ms past the five-second expiry, with no release in between.
        Thread.sleep(5_050);
        assertFalse(protection.isLocked(STEVE));
        assertTrue(protection.acquireLock(STEVE));
    }

    @Test
    void mappingCacheKeepsItsGroupAndRoleIndexesInStep() {
        RoleMappingCache cache = new RoleMappingCache();
        cache.put(new RoleMappingRecord("VIP", "102"));
        // The group was stored as "VIP" yet is found by "vip", and is returned lower-cased.
        assertEquals("102", cache.getByGroup("vip").orElseThrow().discordRoleId());
        assertEquals("vip", cache.getByRoleId("102").orElseThrow().minecraftGroup());

        // Pointing the group at another role frees the old one.
        cache.put(new RoleMappingRecord("vip", "106"));
        assertEquals(Optional.empty(), cache.getByRoleId("102"));
        assertEquals("vip", cache.getByRoleId("106").orElseThrow().minecraftGroup());

        // Removal by group also ignores case and clears the role-id index.
        cache.removeByGroup("VIP");
        assertEquals(Optional.empty(), cache.getByGroup("vip"));
        assertEquals(Optional.empty(), cache.getByRoleId("106"));
    }
}
