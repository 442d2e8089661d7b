/*
 * Shares one server without LuckPerms and without a bot between all tests, with one player lacking
 * permission and one that has it. Each test sends a console line and checks a reply: one per
 * subcommand, the debug toggle, a permission refusal next to a success, and tab completions that
 * depend on who is asking. Tests that change state restore it, because they share the server.
 */
package io.syrefen.synclink.commands;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.stubs.server.StubPlayer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** /synclink and /synclink role from the console and as players, no Discord bot, one mapping (vip). */
class MinecraftAdminCommandTest {

    private static TestServer test;
    private static StubPlayer steve;
    private static StubPlayer olivia;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(Map.of(
                "roles.yml", Map.of("role-sync", List.of(Map.of("minecraft-rank", "vip", "discord-role-id", "123456789012345678")))),
                "--no-luckperms");
        // The boolean decides permission here: the false player is refused synclink.status below,
        // the true one is let through.
        steve = test.server.join("Steve", false);
        olivia = test.server.join("Olivia", true);
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }


    /**
     * An unknown subcommand falls back to the help directory, "sync all" and "syncall" give the
     * same reply, and the role rows show the single mapping from roles.yml.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            synclink help            | SyncLink Command Directory
            synclink frobnicate      | SyncLink Command Directory
            synclink about           | SyncLink v1.0.0
            synclink support         | Developer: Northwind Labs
            synclink privacy         | SyncLink Data Privacy
            synclink status          | SyncLink Status
            synclink diagnostics     | SyncLink System Diagnostic Report
            synclink reload          | Plugin configurations reloaded successfully.
            synclink whois Nobody    | Player 'Nobody' was not found in linked accounts database.
            synclink sync Olivia     | Started role synchronization for Olivia...
            synclink sync all        | Enqueued role synchronization for
            synclink syncall         | Enqueued role synchronization for
            synclink unlink Nobody   | Player 'Nobody' is not online.
            synclink relink Nobody   | Player 'Nobody' is not online.
            synclink role help       | SyncLink Role Management
            synclink role list       | vip → 123456789012345678
            synclink role info vip   | Configured Role ID: 123456789012345678
            """)
    void consoleSubcommandReplies(String line, String reply) {
        // Noting the count first lets awaitConsoleAfter search only this line's replies, so a
        // directory left by an earlier row cannot satisfy the "frobnicate" row.
        int from = test.server.consoleMessages().size();
        test.server.console(line);
        test.awaitConsoleAfter(from, reply);
    }

    @Test
    void debugTogglesAndReportsTheNewState() {
        boolean before = test.plugin.getPluginLogger().isDebugMode();
        // The toggle starts from whatever state the shared server is in; calling it twice leaves
        // debug mode as it was for the other tests.
        assertEquals("[SyncLink] Debug logging set to: " + !before, test.server.console("synclink debug"));
        assertEquals(!before, test.plugin.getPluginLogger().isDebugMode());
        assertEquals("[SyncLink] Debug logging set to: " + before, test.server.console("synclink debug"));
        assertEquals(before, test.plugin.getPluginLogger().isDebugMode());
    }

    @Test
    void playerWithoutPermissionIsRefusedAndOpPasses() {
        // An "as <name>" line runs the command as that player, so the reply lands in the player's
        // received lines, not on the console.
        test.server.console("as Steve /synclink status");
        TestServer.awaitReceived(steve, "You do not have permission to do that. (synclink.status)");
        test.server.console("as Olivia /synclink status");
        TestServer.awaitReceived(olivia, "SyncLink Status");
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayRun() {
        // The player without permission sees only four public subcommands; the op sees the full
        // list in this order.
        assertEquals("Completions: [help, about, support, privacy]", test.server.console("tab Steve /synclink "));
        assertEquals("Completions: [help, role, reload, status, about, support, privacy, whois, debug, sync, syncall, unlink, relink, diagnostics]",
                test.server.console("tab Olivia /synclink "));
        // After "sync", the console is offered "all" followed by the online players in join order;
        // the player without permission gets nothing.
        assertEquals("Completions: [all, Steve, Olivia]", test.server.console("tab console /synclink sync "));
        assertEquals("Completions: []", test.server.console("tab Steve /synclink sync "));
        assertEquals("Completions: [add, set, remove, info, list, verify, reload, sync, syncall]", test.server.console("tab Olivia /synclink role "));
        assertEquals("Completions: []", test.server.console("tab Steve /synclink role "));
    }
}
