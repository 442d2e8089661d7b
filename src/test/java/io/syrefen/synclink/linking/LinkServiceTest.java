/*
 * Calls LinkService directly on a running server whose bot is connected to DiscordStandIn, with
 * users taken from the bot's JDA. Codes are written straight into the link-code repository under a
 * random UUID, then processDiscordLink is joined and its ValidationResult compared. One test adds
 * a SQLite trigger that aborts inserts for a single Discord id so that the link save fails. The
 * trigger stays for the rest of the class, and usedCodeIsRefused also uses that id, but it is
 * refused before any insert.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.repository.RepositoryManager;
import io.syrefen.synclink.linking.LinkValidator.ValidationResult;
import net.dv8tion.jda.api.entities.User;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LinkService's link and unlink branches on the plug-in's database, with users the bot sees in the Discord stand-in. */
class LinkServiceTest {

    private static TestServer test;
    private static LinkService links;
    private static RepositoryManager repositories;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start("--discord-port", "0");
        TestServer.await("the bot ready", () -> test.plugin.getDiscordManager().isReady());
        links = test.plugin.getLinkManager().getLinkService();
        repositories = test.plugin.getDatabaseManager().getRepositoryManager();
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /**
     * getUserById reads JDA's cache, so it returns null for a user the bot has not seen.
     */
    private static User user(String id) {
        return test.plugin.getDiscordManager().getJda().getUserById(id);
    }

    /**
     * Stores a code for a fresh random UUID with no creation or expiry time, used or not, and
     * returns it for the call.
     */
    private static String code(String code, boolean used) {
        repositories.getLinkCodeRepository().save(new LinkCode(code, UUID.randomUUID(), null, null, used)).join();
        return code;
    }

    /** History is written after the answer, so it is waited for. */
    private static void awaitHistory(UUID uuid, String details) {
        // Limit 1: only the newest history row for the UUID is checked, against both the UNLINK
        // action and the exact details.
        TestServer.await("history '" + details + "'", () -> repositories.getSyncHistoryRepository().findRecentByUuid(uuid, 1).join()
                .stream().anyMatch(h -> h.action().equals("UNLINK") && h.details().equals(details)));
    }

    @Test
    void successStoresTheLinkBeforeAnsweringAndConsumesTheCode() {
        String code = code("7001", false);
        assertEquals(ValidationResult.SUCCESS, links.processDiscordLink(code, user("1290000000000000303")).join());
        // Read straight after join, without waiting, so the link row must exist by then.
        assertTrue(links.getProfileByDiscordId("1290000000000000303").join().isPresent(), "the link is readable once the answer is in");
        // Removal of the code is awaited, so it may finish after the answer.
        TestServer.await("the code consumed", () -> !repositories.getLinkCodeRepository().exists(code).join());
    }

    @Test
    void linkedDiscordAccountIsRefusedBeforeTheCodeIsRead() {
        // This Discord id already has a link row.
        repositories.getLinkedPlayerRepository().save(new LinkedPlayer(UUID.randomUUID(), "Steve", "1290000000000000302", "steve", null, null, null)).join();
        String code = code("7002", false);
        assertEquals(ValidationResult.DISCORD_ALREADY_LINKED, links.processDiscordLink(code, user("1290000000000000302")).join());
        assertTrue(repositories.getLinkCodeRepository().exists(code).join(), "the code stays for its player");
    }

    @Test
    void aLinkThatCannotBeSavedIsNotReportedAsLinkedAndKeepsTheCode() throws Exception {
        try (Connection connection = test.plugin.getDatabaseManager().getConnectionProvider().getConnection();
             Statement statement = connection.createStatement()) {
            // RAISE(ABORT) makes SQLite reject the insert for this one Discord id, so the save
            // inside processDiscordLink fails.
            statement.execute("CREATE TRIGGER refuse_jordan BEFORE INSERT ON linked_players WHEN NEW.discord_id = '1290000000000000304'"
                    + " BEGIN SELECT RAISE(ABORT, 'refused'); END");
        }
        String code = code("7004", false);
        // The failed save reaches the caller as a CompletionException from join, not as a result.
        assertThrows(CompletionException.class, () -> links.processDiscordLink(code, user("1290000000000000304")).join());
        assertTrue(repositories.getLinkCodeRepository().exists(code).join(), "the code stays for another try");
    }

    @Test
    void usedCodeIsRefused() {
        // A code saved as used is refused with CODE_ALREADY_USED.
        assertEquals(ValidationResult.CODE_ALREADY_USED, links.processDiscordLink(code("7003", true), user("1290000000000000304")).join());
    }

    @Test
    void unlinkEitherWayRemovesAnExistingLinkAndRecordsIt() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        repositories.getLinkedPlayerRepository().save(new LinkedPlayer(first, "Ann", "1290000000000000401", "ann", null, null, null)).join();
        repositories.getLinkedPlayerRepository().save(new LinkedPlayer(second, "Bob", "1290000000000000402", "bob", null, null, null)).join();

        // unlinkPlayer is true when a link was removed and false on the repeat, once nothing is
        // left.
        assertTrue(links.unlinkPlayer(first).join());
        awaitHistory(first, "Unlinked from Discord ID: 1290000000000000401");
        assertFalse(links.unlinkPlayer(first).join());

        // unlinkDiscordUser records different history details from unlinkPlayer, as the two waits
        // show.
        assertTrue(links.unlinkDiscordUser("1290000000000000402").join());
        awaitHistory(second, "Unlinked via Discord command.");
        assertFalse(links.unlinkDiscordUser("1290000000000000402").join());
        // The row found by Discord id is gone for its UUID as well.
        assertTrue(links.getProfileByUuid(second).join().isEmpty());
    }
}
