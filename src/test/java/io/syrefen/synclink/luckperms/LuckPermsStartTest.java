package io.syrefen.synclink.luckperms;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.api.events.LuckPermsReadyEvent;
import io.syrefen.synclink.api.events.LuckPermsUnavailableEvent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LuckPermsStartTest {

    /** Hears the hook's events, registered before SyncLink enables (the stand-in server clears it at stop). */
    public static final class Spy implements Listener {
        /**
         * Classes of the events heard, in order; copy-on-write so firing and reading can overlap.
         */
        final List<Class<?>> heard = new CopyOnWriteArrayList<>();

        @EventHandler
        public void on(Event event) {
            heard.add(event.getClass());
        }

        Spy listen() throws NoSuchMethodException {
            // A Plugin proxy whose isEnabled answers true, so the Spy's registration counts as
            // belonging to an enabled plug-in.
            Plugin enabled = (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Plugin.class},
                    (proxy, method, args) -> method.getName().equals("isEnabled"));
            // Registered by hand on each event's handler list, since no plug-in owns the Spy.
            RegisteredListener registration = new RegisteredListener(this, Spy.class.getMethod("on", Event.class),
                    EventPriority.NORMAL, enabled, false);
            LuckPermsReadyEvent.getHandlerList().register(registration);
            LuckPermsUnavailableEvent.getHandlerList().register(registration);
            return this;
        }
    }

    @Test
    void startWithLuckPermsHooksItAndWarnsOfMissingMappedGroup() throws Exception {
        Spy spy = new Spy().listen();
        // One mapping to a group that is never created, which the start must warn about.
        Map<String, Object> roles = Map.of("role-sync",
                List.of(Map.of("minecraft-rank", "ghost", "discord-role-id", "123456789012345678")));
        try (TestServer test = TestServer.start(Map.of("roles.yml", roles))) {
            test.awaitLog("LuckPerms detected (Version: 5.4.0-standin)");
            test.awaitLog("Listening for group updates");
            test.awaitLog("LuckPerms group 'ghost' which does NOT exist");
            assertTrue(test.plugin.getLuckPermsManager().isAvailable());
            // Only the ready event is heard.
            assertEquals(List.of(LuckPermsReadyEvent.class), spy.heard);
        }
    }

    @Test
    void startWithoutLuckPermsWarnsAndStaysIdle() throws Exception {
        Spy spy = new Spy().listen();
        try (TestServer test = TestServer.start("--no-luckperms")) {
            test.awaitLog("LuckPerms plugin dependency was NOT found!");
            assertFalse(test.plugin.getLuckPermsManager().isAvailable());
            // Only the unavailable event is heard.
            assertEquals(List.of(LuckPermsUnavailableEvent.class), spy.heard);
        }
    }
}
