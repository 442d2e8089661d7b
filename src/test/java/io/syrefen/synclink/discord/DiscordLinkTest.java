/*
 * Drives linking end to end: the player runs /link in game, the code is read from the chat lines
 * sent to them, and a DiscordStandIn member submits it with /link code:. One server serves the
 * whole class, and start links Steve once and keeps the bot's reply for the first test, so every
 * other test sees Steve already linked. inGameCode is package-visible and static, and
 * SlashCommandsTest reuses it to link its own players.
 */
package io.syrefen.synclink.discord;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.repository.RepositoryManager;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import io.syrefen.synclink.stubs.server.StubPlayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Linking: /link in game, /link code:<code> in Discord, and each refusal. */
class DiscordLinkTest {

    private static TestServer test;
    private static RepositoryManager repositories;
    private static StubPlayer steve;
    /**
     * Kept from start, so the link happens once for the class while its reply is still checked in
     * a test.
     */
    private static String steveLinkReply;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start("--discord-port", "0");
        TestServer.await("the bot ready", () -> test.plugin.getDiscordManager().isReady());
        repositories = test.plugin.getDatabaseManager().getRepositoryManager();
        steve = test.server.join("Steve", false);
        // Member steve submits Steve's code and waits up to 10,000 ms for the reply.
        steveLinkReply = DiscordStandIn.current().runCommand("steve", "link code:" + inGameCode(test, steve), 10_000);
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /** The code a player's /link shows them. */
    static String inGameCode(TestServer test, StubPlayer player) {
        // Clearing first makes the code read come from this /link, not from an earlier one.
        player.clearReceived();
        // The console command "as <name> /link" makes that player run /link.
        test.server.console("as " + player.getName() + " /link");
        // Among the lines received, the code line has the form "[ digits ]"; removing every
        // non-digit leaves the bare code, for example "[ 4821 ]" gives 4821.
        return TestServer.awaitReceived(player, "Verification Code:").stream()
                .filter(l -> l.matches("\\[ \\d+ \\]")).findFirst().orElseThrow().replaceAll("\\D", "");
    }

    private static String run(String member, String command) {
        return DiscordStandIn.current().runCommand(member, command, 10_000);
    }

    /**
     * Wraps Files.readString so it can be used inside the await lambda, which cannot throw a
     * checked IOException.
     */
    private static String readString(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void codeFromDiscordLinksStoresHistoryAndAuditAndTellsThePlayer() {
        // The reply is DiscordStandIn's text form of the embed, with newlines written as a literal
        // backslash-n.
        assertTrue(steveLinkReply.contains("embed \"✅ Account Linked Successfully\" — Hey @steve,\\nYour Discord account has been linked with Minecraft player `Steve`."), steveLinkReply);
        TestServer.awaitReceived(steve, "Your Minecraft account is now linked to Discord user steve.");
        // The stored link for Steve's UUID holds member steve's Discord id.
        assertEquals("1290000000000000302", test.plugin.getLinkManager().getLinkService().getProfileByUuid(steve.getUniqueId()).join().orElseThrow().discordId());
        // History is written asynchronously, so it is polled; limit 1 reads only the newest row.
        TestServer.await("the LINK history row", () -> repositories.getSyncHistoryRepository().findRecentByUuid(steve.getUniqueId(), 1).join()
                .stream().anyMatch(h -> h.action().equals("LINK")));
        Path linkLog = test.dir.resolve("plugins/SyncLink/logs/link.log");
        String entry = "Minecraft: Steve (" + steve.getUniqueId()
                + ") ↔ Discord: steve#0000 (ID: 1290000000000000302) on Guild: 1290000000000000001 | Linked Successfully";
        // A line matches when it carries the [LINK] tag and ends with the entry; anything before
        // the tag is not checked.
        TestServer.await("the LINK audit entry", () -> Files.isRegularFile(linkLog)
                && readString(linkLog).lines().anyMatch(l -> l.contains(" [LINK] ") && l.endsWith(entry)));
    }

    @Test
    void alreadyLinkedAccountsAreRefused() {
        // A second /link from a linked player names the existing link instead of issuing a code.
        test.server.console("as Steve /link");
        TestServer.awaitReceived(steve, "Your Minecraft account is connected to Discord user steve#0000 (1290000000000000302).");

        // steve is already linked, so even a code that was never issued is refused on that ground
        // first.
        assertTrue(run("steve", "link code:9999").contains("Your Discord account is already linked to Minecraft player `Steve`."));

        // A code still standing for Steve's account, tried by another member.
        repositories.getLinkCodeRepository().save(new LinkCode("4444", steve.getUniqueId(), null, null, false)).join();
        // sam has no link, but code 4444 belongs to Steve's UUID, which already has one.
        assertTrue(run("sam", "link code:4444").contains("That Minecraft account is already linked to another Discord user."));
    }

    @Test
    void unknownAndExpiredCodesAreRefused() {
        // No code 999999 was ever stored.
        assertTrue(run("jordan", "link code:999999").contains("The code `999999` was not found."));
        StubPlayer jordan = test.server.join("Jordan", false);
        // Expired a minute ago, after a five-minute life (300,000 ms).
        long past = System.currentTimeMillis() - 60_000;
        repositories.getLinkCodeRepository().save(new LinkCode("5555", jordan.getUniqueId(), new Timestamp(past - 300_000), new Timestamp(past), false)).join();
        assertTrue(run("jordan", "link code:5555").contains("This code has expired."));
    }

    @Test
    void secondCodeWithinTheCooldownIsRefused() {
        StubPlayer sam = test.server.join("Sam", false);
        // Sam is new, so this first /link issues a code and starts the cooldown; the second one
        // comes within the 3 seconds reported and is refused.
        inGameCode(test, sam);
        test.server.console("as Sam /link");
        TestServer.awaitReceived(sam, "Please wait 3 second(s) before generating another code.");
    }
}
