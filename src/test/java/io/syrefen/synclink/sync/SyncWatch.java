package io.syrefen.synclink.sync;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.api.events.PlayerRoleSynchronizedEvent;
import io.syrefen.synclink.api.events.RoleSyncStartEvent;
import io.syrefen.synclink.api.events.RoleSyncSuccessEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Records the plug-in's sync events, so a test can wait for the sync an action causes and for quiet. */
final class SyncWatch implements Listener {

    /**
     * Events arrive on server threads while the test thread reads and takes sub-lists.
     */
    final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Starts at creation, so the first settle waits 600 ms even with no events.
     */
    private volatile long last = System.currentTimeMillis();

    static SyncWatch on(TestServer test) {
        SyncWatch watch = new SyncWatch();
        // Registered on the main thread.
        test.server.runOnMain(() -> test.server.getPluginManager().registerEvents(watch, test.plugin));
        return watch;
    }

    @EventHandler
    public void started(RoleSyncStartEvent event) {
        record(event);
    }

    @EventHandler
    public void succeeded(RoleSyncSuccessEvent event) {
        record(event);
    }

    @EventHandler
    public void changed(PlayerRoleSynchronizedEvent event) {
        record(event);
    }

    private void record(Event event) {
        events.add(event);
        last = System.currentTimeMillis();
    }

    /** Waits until no sync has started, changed a role or ended for 600 ms (echoes of earlier changes included). */
    void settle() {
        TestServer.await("no sync for 600 ms", () -> System.currentTimeMillis() - last > 600);
    }

    /** Runs the action once syncs are quiet and returns the result of the first sync with that trigger it causes. */
    SyncResult run(SyncTrigger trigger, Runnable action) {
        settle();
        // Marks where this action's events begin, so earlier syncs cannot match.
        int from = events.size();
        action.run();
        // Syncs with other triggers, such as echoes, are passed over.
        TestServer.await("a " + trigger + " sync", () -> success(from, trigger) != null);
        return success(from, trigger).getResult();
    }

    private RoleSyncSuccessEvent success(int from, SyncTrigger trigger) {
        return events.subList(from, events.size()).stream()
                .filter(e -> e instanceof RoleSyncSuccessEvent s && s.getContext().trigger() == trigger)
                .map(RoleSyncSuccessEvent.class::cast).findFirst().orElse(null);
    }
}
