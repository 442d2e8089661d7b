/*
 * Shares a server without LuckPerms and without bot settings (no "--discord-port" flag) between
 * three tests, with one player who has no permission and no link. Each test runs one player
 * command and waits for the card it sends, then checks one more line of that card.
 */
package io.syrefen.synclink.commands;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.stubs.server.StubPlayer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /link, /unlink and /profile for a player who is not linked, with no Discord bot. */
class PlayerCommandsTest {

    private static TestServer test;
    private static StubPlayer steve;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start("--no-luckperms");
        steve = test.server.join("Steve", false);
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /**
     * Clearing before each test stops awaitReceived from matching a line that an earlier test
     * caused.
     */
    @BeforeEach
    void forget() {
        steve.clearReceived();
    }

    @Test
    void linkShowsThePlayerTheBotUnavailableCardAndRefusesTheConsole() {
        test.server.console("as Steve /link");
        assertTrue(TestServer.awaitReceived(steve, "Discord Bot Unavailable").contains("Account linking is temporarily unavailable."));
        // The console gets its reply directly, since /link only runs for players.
        assertEquals("This command can only be executed by in-game players.", test.server.console("link"));
    }

    @Test
    void unlinkShowsTheNotLinkedCard() {
        test.server.console("as Steve /unlink");
        List<String> lines = TestServer.awaitReceived(steve, "Not Linked");
        assertTrue(lines.contains("Your Minecraft account is not connected to any Discord account."), lines.toString());
    }

    @Test
    void profileShowsTheUnlinkedGuide() {
        test.server.console("as Steve /profile");
        List<String> lines = TestServer.awaitReceived(steve, "Your account is currently not linked to Discord.");
        // contains on the list needs a line exactly equal to the clickable text, not one that
        // merely includes it.
        assertTrue(lines.contains("[🔗 Click here to generate linking code]"), lines.toString());
    }
}
