/*
 * Starts one TestServer with a presence, a Discord log channel and a role mapping, run with
 * --discord-port 0 against DiscordStandIn, and runs four ordered tests on it.
 * MethodOrderer.OrderAnnotation fixes the order: the startup and console checks need the bot
 * running, the third test stops the server, and only then does the fourth start its own server.
 * The shared server and DiscordStandIn live in static fields, set once in start and closed in
 * stop.
 */
package io.syrefen.synclink.discord;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import net.dv8tion.jda.api.JDA;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bot's start against the Discord stand-in, what /synclink reports of it, and its shutdown. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordBotTest {

    /**
     * Shared by all four tests.
     */
    private static TestServer test;
    private static DiscordStandIn discord;

    @BeforeAll
    static void start() throws Exception {
        // config.yml overrides set the presence and a log channel id; roles.yml maps the admin
        // rank to the role id that the first test expects a hierarchy warning for.
        test = TestServer.start(Map.of(
                "config.yml", Map.of("presence.status", "IDLE",
                        "presence.activity-type", "WATCHING", "presence.activity", "the link desk",
                        "logging.discord.channel-id", "1290000000000000202"),
                // Admin sits above the bot's own role in the stand-in's guild.
                "roles.yml", Map.of("role-sync", List.of(Map.of("minecraft-rank", "admin", "discord-role-id", "1290000000000000104")))),
                "--discord-port", "0");
        // Read after TestServer.start, so it is the instance that server brought up.
        discord = DiscordStandIn.current();
        // await polls until the Discord manager reports ready, so no test starts before the bot.
        TestServer.await("the bot ready", () -> test.plugin.getDiscordManager().isReady());
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    @Test
    @Order(1)
    void startLoadsTheGuildChecksRolesRegistersCommandsAndSetsPresence() {
        // Each startup log line is awaited in turn; the last is the warning about the Admin role
        // mapped in roles.yml.
        for (String line : List.of("Guild Loaded » SyncLink Test Guild", "Members Cached » 5 members", "Roles Cached » 5 roles",
                "Discord Bot permissions verified successfully.",
                "Discord Role 'Admin' (ID: 1290000000000000104) has higher or equal hierarchy position than bot role 'SyncLink'")) {
            test.awaitLog(line);
        }
        // Registration happens asynchronously, so the count is awaited before the exact list is
        // compared.
        TestServer.await("12 slash commands", () -> discord.registeredCommands().size() == 12);
        // assertEquals on Lists compares element by element, so the registration order is checked
        // too.
        assertEquals(List.of("link", "unlink", "profile", "sync", "support", "help", "about", "ping", "invite", "privacy", "status", "whois"),
                discord.registeredCommands());
        // Waits up to 10,000 ms for the presence built from the three presence keys in config.yml;
        // on failure the message shows the presence DiscordStandIn currently holds.
        assertNotNull(discord.awaitOutput("presence: idle, WATCHING the link desk", 10_000), discord.presence());
    }

    @Test
    @Order(2)
    void statusAndDiagnosticsShowDiscordConnected() {
        // Replies from console commands go to the console, and awaitConsole waits for each
        // expected line.
        test.server.console("synclink status");
        test.awaitConsole("• Discord Bot: 🟢 Connected");
        test.awaitConsole("• Guild Connection: 🟢 Connected");
        test.server.console("synclink diagnostics");
        test.awaitConsole("Discord Bot Ready: true");
    }

    @Test
    @Order(3)
    void stopShutsTheBotDownCleanly() {
        // Taken before the server stops, so its final status can still be read afterwards.
        JDA jda = test.plugin.getDiscordManager().getJda();
        // With debug on, audit lines logged while the bot shuts down must not loop back to Discord.
        test.server.console("synclink debug");
        test.server.stop();
        // Checked as soon as stop returns: no line of the server output may report an error while
        // disabling.
        assertTrue(test.server.output().stream().noneMatch(l -> l.contains("Error occurred while disabling")));
        test.awaitLog("SyncLink v1.0.0 Shutting Down...");
        assertEquals(JDA.Status.SHUTDOWN, jda.getStatus());
        test.awaitLog("Discord JDA bot shut down successfully.");
        // 1000 is the WebSocket close code for a normal closure.
        assertNotNull(discord.awaitOutput("gateway: bot disconnected (1000", 0), "the bot closed its gateway session");
    }

    /** Runs after the shared server stopped: one stand-in server runs at a time. */
    @Test
    @Order(4)
    void wrongGuildIdIsReportedAndLeavesTheBotNotReady() throws Exception {
        // A second server whose guild id matches no guild in DiscordStandIn; try-with-resources
        // closes it even when an assertion fails.
        try (TestServer wrong = TestServer.start(Map.of("config.yml", Map.of(
                "discord.guild-id", "1290000000000000999")), "--discord-port", "0")) {
            wrong.awaitLog("Target Guild ID '1290000000000000999' was NOT found!");
            // A missing guild leaves the manager not ready, although the server still started.
            assertFalse(wrong.plugin.getDiscordManager().isReady());
        }
    }
}
