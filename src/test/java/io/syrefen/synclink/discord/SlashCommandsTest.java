/*
 * Starts one server with linking.cooldown-seconds set to 0, so players can be given codes one
 * after another, and links Steve and Alex through DiscordStandIn before any test runs. Each test
 * sends commands as named members and checks that the reply contains an expected fragment. In-game
 * and console commands are checked through the player's received lines and the console output.
 * Tests that add or remove links use their own players, Sam and Jordan, so the links made in start
 * stay in place.
 */
package io.syrefen.synclink.discord;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.linking.LinkService;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import io.syrefen.synclink.stubs.server.StubPlayer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Discord's slash commands and the in-game commands that show or change a link; Steve and Alex (admin) linked. */
class SlashCommandsTest {

    private static TestServer test;
    private static DiscordStandIn discord;
    /**
     * LinkService of the running plug-in, used to read link rows directly.
     */
    private static LinkService links;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(Map.of("config.yml", Map.of("linking.cooldown-seconds", 0)), "--discord-port", "0");
        TestServer.await("the bot ready", () -> test.plugin.getDiscordManager().isReady());
        discord = DiscordStandIn.current();
        links = test.plugin.getLinkManager().getLinkService();
        link("Steve");
        link("Alex");
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /** Joins the player and links them to the member of the same name, lower-cased. */
    private static StubPlayer link(String name) {
        StubPlayer player = test.server.join(name, false);
        // Uses DiscordLinkTest.inGameCode to run /link in game and read the code the player was
        // shown.
        String reply = discord.runCommand(name.toLowerCase(), "link code:" + DiscordLinkTest.inGameCode(test, player), 10_000);
        // Setup stops with the full reply if the link did not succeed.
        assertTrue(reply.contains("Account Linked Successfully"), reply);
        return player;
    }

    private static void assertAnswer(String member, String command, String expected) {
        // Only containment is checked, so an expected text can be a fragment of a longer embed
        // reply.
        String reply = discord.runCommand(member, command, 10_000);
        assertTrue(reply.contains(expected), reply);
    }

    @ParameterizedTest(name = "{0} /{1}")
    @CsvSource(delimiter = '|', textBlock = """
            steve | profile                       | 🎭 Discord Roles: **Highest Role:** `@Member`\\n**Synced Roles:** `@Member`
            alex  | whois user:steve              | embed "🔍 Admin Whois: Steve"
            alex  | whois minecraft:Steve         | embed "🔍 Admin Whois: Steve"
            alex  | whois                         | embed "🔍 Admin Whois: Alex"
            steve | whois                         | ❌ Administrator permission required to run `/whois`.
            steve | sync self                     | ✅ Your account roles have been queued for synchronization successfully.
            steve | sync all                      | ❌ You must have Administrator permissions to run `/sync all`.
            steve | sync player minecraft:Steve   | ❌ You must have Administrator permissions to run `/sync player`.
            alex  | sync all                      | embed "✅ Sync All Initiated"
            alex  | sync player minecraft:Steve   | ✅ Enqueued synchronization for player `Steve`.
            steve | status                        | Discord Bot: 🟢 Connected | Guild Connection: 🟢 Connected
            steve | ping                          | embed "🏓 SyncLink Bot Ping & Status"
            steve | help                          | embed "📖 SyncLink Command Directory"
            steve | about                         | embed "🔗 SyncLink v1.0.0"
            steve | support                       | embed "💬 SyncLink Support"
            steve | invite                        | embed "🚀 Join Our Support Server"
            steve | privacy                       | embed "🔒 SyncLink Data Privacy & Transparency"
            """)
    void eachCommandAnswersWithItsOwnEmbed(String member, String command, String expected) {
        assertAnswer(member, command, expected);
    }

    @Test
    void administratorComesFromTheRoleNotFromOwnership() {
        // The same member is allowed with the Admin role and refused once the role is removed, so
        // the check follows the role.
        discord.handle(new String[]{"role", "add", "sam", "Admin"});
        assertAnswer("sam", "sync all", "Sync All Initiated");
        discord.handle(new String[]{"role", "remove", "sam", "Admin"});
        assertAnswer("sam", "sync all", "Permission Denied");
    }

    @Test
    void unlinkFromDiscordRemovesTheLink() {
        // Sam is linked for this test alone, so unlinking him leaves Steve and Alex untouched.
        StubPlayer sam = link("Sam");
        assertAnswer("sam", "unlink", "Your Discord account has been unlinked from Minecraft player `Sam`.");
        // The link row is already gone when the reply arrives.
        assertTrue(links.getProfileByUuid(sam.getUniqueId()).join().isEmpty());
        TestServer.awaitReceived(sam, "Your Minecraft account is no longer linked to Discord.");
        // A second unlink finds nothing to remove.
        assertAnswer("sam", "unlink", "Your Discord account is not linked to any Minecraft player.");
    }

    @Test
    void profileAndWhoisInGameShowDiscordRoles() {
        // Steve joined in start; player looks him up by name.
        StubPlayer steve = test.server.player("Steve");
        test.server.console("as Steve /profile");
        TestServer.awaitReceived(steve, "• Synced Roles: @Member");
        // The console form of whois lists the same roles.
        test.server.console("synclink whois Steve");
        test.awaitConsole("All Discord Roles: @Member");
    }

    @Test
    void relinkIssuesAWorkingCodeAndUnlinkRemovesTheLink() {
        StubPlayer jordan = link("Jordan");
        test.server.console("synclink relink Jordan");
        // The console line carries the new code after its prefix; stripping non-digits from it
        // leaves only the code.
        String code = test.awaitConsole("Relink initiated for Jordan. New code: ").stream()
                .filter(l -> l.startsWith("Relink initiated for Jordan.")).findFirst().orElseThrow().replaceAll("\\D", "");
        // Relink removes the old link before the new code is used.
        assertTrue(links.getProfileByUuid(jordan.getUniqueId()).join().isEmpty(), "relink drops the old link");
        // Member jordan links again with the code from the relink.
        assertAnswer("jordan", "link code:" + code, "Account Linked Successfully");

        test.server.console("synclink unlink Jordan");
        test.awaitConsole("Successfully unlinked player 'Jordan' from Discord.");
        assertTrue(links.getProfileByUuid(jordan.getUniqueId()).join().isEmpty());
    }
}
