/*
 * Starts a server without LuckPerms, stores a link for Steve straight into the repository, and
 * asks PlaceholderAPIHook for four identifiers for Steve and for the unlinked Alex. Both sets of
 * answers are taken on the main thread, then compared value by value with the expected lists.
 */
package io.syrefen.synclink.hooks;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.stubs.server.StubPlayer;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PlaceholderAPIHookTest {

    /**
     * The expected lists below follow this order.
     */
    private static final List<String> IDS = List.of("linked", "discord_username", "discord_id", "linked_date");

    @Test
    void answersForLinkedAndUnlinkedPlayers() throws Exception {
        try (TestServer test = TestServer.start("--no-luckperms")) {
            StubPlayer steve = test.server.join("Steve", false);
            StubPlayer alex = test.server.join("Alex", false);
            // A fixed link time; its string form gains a trailing ".0", which the expected
            // linked_date shows.
            Timestamp linkedAt = Timestamp.valueOf("2024-01-05 13:07:09");
            test.plugin.getDatabaseManager().getRepositoryManager().getLinkedPlayerRepository()
                    .save(new LinkedPlayer(steve.getUniqueId(), "Steve", "123456789012345678", "steve_dc", linkedAt, null, null)).join();
            PlaceholderAPIHook hook = test.plugin.getPlaceholderAPIHook();

            // Asked on the main thread, as PlaceholderAPI asks.
            Map<String, String> linked = test.server.callOnMain(() -> answers(hook, steve));
            Map<String, String> unlinked = test.server.callOnMain(() -> answers(hook, alex));

            assertEquals(List.of("true", "steve_dc", "123456789012345678", "2024-01-05 13:07:09.0"), List.copyOf(linked.values()));
            assertEquals(List.of("false", "Unlinked", "None", "N/A"), List.copyOf(unlinked.values()));
            // An identifier the hook does not know gives null.
            assertNull(hook.onRequest(steve, "rank"));
        }
    }

    private static Map<String, String> answers(PlaceholderAPIHook hook, StubPlayer player) {
        // LinkedHashMap keeps IDS order, so values() lines up with the expected lists.
        Map<String, String> answers = new LinkedHashMap<>();
        IDS.forEach(id -> answers.put(id, hook.onRequest(player, id)));
        return answers;
    }
}
