/*
 * Exercises the four SQL repositories that RepositoryManager hands out, against a SQLite database
 * created in a JUnit temporary directory. open gives each test its own provider, a two-thread
 * executor and a manager, and close stops the executor and closes the provider afterwards.
 * Repository calls return futures, and the tests join each one at once, so every step sees the
 * writes of the step before it. A constraint failure inside a future surfaces from join as a
 * CompletionException, which is how the refused saves are checked.
 */
package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.config.DatabaseConfig;
import io.syrefen.synclink.config.DatabaseConfig.DatabaseType;
import io.syrefen.synclink.database.DatabaseInitializer;
import io.syrefen.synclink.database.connection.ConnectionProvider;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.entity.PluginSetting;
import io.syrefen.synclink.database.entity.SyncHistory;
import io.syrefen.synclink.utils.PluginLogger;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Sql* repositories on a fresh SQLite file with the plug-in's own schema, one per test. */
class SqlRepositoriesTest {

    /**
     * Connection source from DatabaseInitializer; the RepositoryManager works through it, and
     * close releases it after the executor stops.
     */
    private ConnectionProvider provider;
    /**
     * Runs the repositories' asynchronous work; join blocks the test until each result is ready.
     */
    private ExecutorService executor;
    private RepositoryManager repos;

    @BeforeEach
    void open(@TempDir Path dir) {
        PluginLogger logger = new PluginLogger(Logger.getAnonymousLogger());
        // A SQLite database named synclink.db; the temporary directory handed to
        // DatabaseInitializer below keeps each test's database apart from the others.
        DatabaseConfig config = new DatabaseConfig(DatabaseType.SQLITE, "synclink.db", "localhost", 3306, "synclink",
                "root", "password", false, 2, 1, 30_000L, 1_800_000L);
        // The tests rely on initialize leaving the tables in place, since every test saves rows
        // without creating any.
        provider = new DatabaseInitializer(config, dir.toFile(), logger).initialize();
        // Work runs off the test thread, but every future is joined before the next call, so
        // writes never overlap.
        executor = Executors.newFixedThreadPool(2);
        repos = new RepositoryManager(provider, executor, true, logger);
    }

    @AfterEach
    void close() {
        // shutdown stops new tasks; every future was already joined, so none is left to reach the
        // provider once it is closed.
        executor.shutdown();
        provider.close();
    }

    /**
     * A Timestamp at the given epoch millisecond, which keeps the entity constructors short.
     */
    private static Timestamp at(long millis) {
        return new Timestamp(millis);
    }

    @Test
    void linkedPlayerUpsertKeepsFirstLinkTimeAndDiscordIdStaysUnique() {
        LinkedPlayerRepository players = repos.getLinkedPlayerRepository();
        UUID steve = UUID.randomUUID();
        // First save inserts Steve with all three times at 1,000 ms.
        players.save(new LinkedPlayer(steve, "Steve", "111", "steve", at(1_000), at(1_000), at(1_000))).join();
        // Same UUID, so this updates the row; the expected value below keeps the first time at
        // 1,000 rather than 5,000 and takes the new name, Discord fields and the other two times.
        players.save(new LinkedPlayer(steve, "Steve2", "222", "steve2", at(5_000), at(6_000), at(7_000))).join();

        LinkedPlayer stored = players.findById(steve).join().orElseThrow();
        assertEquals(new LinkedPlayer(steve, "Steve2", "222", "steve2", at(1_000), at(6_000), at(7_000)), stored);
        // The Discord id lookup follows the update: 222 finds the row, and the old 111 finds
        // nothing.
        assertEquals(Optional.of(stored), players.findByDiscordId("222").join());
        assertEquals(Optional.empty(), players.findByDiscordId("111").join());
        // Another player with the same Discord account is refused.
        assertThrows(CompletionException.class, () ->
                players.save(new LinkedPlayer(UUID.randomUUID(), "Alex", "222", "alex", null, null, null)).join());
        // The refused save left no row behind, so the count stays 1.
        assertEquals(1, players.countAll().join());

        // delete reports whether a row went away: true the first time, false once it is gone.
        assertTrue(players.delete(steve).join());
        assertFalse(players.delete(steve).join());
        // An empty table gives an empty list; a null result would fail this equality.
        assertEquals(List.of(), players.findAll().join());
    }

    @Test
    void linkCodesExpireGetUsedAndArePurged() {
        LinkCodeRepository codes = repos.getLinkCodeRepository();
        // Times are relative to the wall clock because expiry is compared with the current time: a
        // code that expired 1 s ago is not active.
        long now = System.currentTimeMillis();
        UUID expired = UUID.randomUUID(), used = UUID.randomUUID(), fresh = UUID.randomUUID();
        // Expired one second ago, after a ten-minute life (600,000 ms).
        codes.save(new LinkCode("1111", expired, at(now - 600_000), at(now - 1_000), false)).join();
        // This code and the next expire five minutes (300,000 ms) from now.
        codes.save(new LinkCode("2222", used, at(now), at(now + 300_000), false)).join();
        codes.save(new LinkCode("3333", fresh, at(now), at(now + 300_000), false)).join();

        assertEquals(Optional.empty(), codes.findActiveByUuid(expired).join());
        assertEquals("2222", codes.findActiveByUuid(used).join().orElseThrow().code());
        // markAsUsed is true only when a code row was updated; 9999 was never saved, so it gives
        // false.
        assertTrue(codes.markAsUsed("2222").join());
        assertFalse(codes.markAsUsed("9999").join());
        // A used code is no longer active even with five minutes left, yet findById still returns
        // it with used set.
        assertEquals(Optional.empty(), codes.findActiveByUuid(used).join());
        assertTrue(codes.findById("2222").join().orElseThrow().used());
        // The code is the row key, so saving 3333 again, even for another UUID, fails inside the
        // future.
        assertThrows(CompletionException.class, () -> codes.save(new LinkCode("3333", used, null, null, false)).join());

        assertEquals(2, codes.purgeExpired().join()); // the expired and the used code
        // Of the three codes, only the fresh one survives the purge.
        assertEquals(List.of("3333"), codes.findAll().join().stream().map(LinkCode::code).toList());
        // deleteByUuid returns how many rows it removed, and fresh owned a single code.
        assertEquals(1, codes.deleteByUuid(fresh).join());
        assertFalse(codes.exists("3333").join());
    }

    @Test
    void pluginSettingsUpsertAndDelete() {
        PluginSettingsRepository settings = repos.getPluginSettingsRepository();
        settings.setValue("last-sweep", "1").join();
        // save on the key that setValue wrote replaces the value rather than adding a row, as the
        // single findAll entry shows.
        settings.save(new PluginSetting("last-sweep", "2")).join();

        assertEquals(Optional.of("2"), settings.getValue("last-sweep").join());
        assertEquals(List.of(new PluginSetting("last-sweep", "2")), settings.findAll().join());
        assertTrue(settings.delete("last-sweep").join());
        assertFalse(settings.delete("last-sweep").join());
        // After the delete, the key reads as an empty Optional.
        assertEquals(Optional.empty(), settings.findById("last-sweep").join());
    }

    @Test
    void syncHistoryGivesNewestFirstPerPlayerWithLimit() {
        SyncHistoryRepository history = repos.getSyncHistoryRepository();
        UUID steve = UUID.randomUUID();
        // The 0 id is never used for lookups; the stored row ids are read back from
        // findRecentByUuid before findById and delete.
        history.save(new SyncHistory(0, steve, "LINK", "first", at(1_000))).join();
        // Saved out of time order (3,000 before 2,000), so newest-first must come from the
        // timestamps, not from insertion order.
        history.save(new SyncHistory(0, steve, "SYNC", "newest", at(3_000))).join();
        history.save(new SyncHistory(0, steve, "SYNC", "second", at(2_000))).join();
        // A row for another UUID, which Steve's query must leave out.
        history.logHistory(UUID.randomUUID(), "LINK", "someone else").join();

        // Limit 2 of Steve's three rows: newest (3,000) and second (2,000); first (1,000) is cut.
        List<SyncHistory> recent = history.findRecentByUuid(steve, 2).join();
        assertEquals(List.of("newest", "second"), recent.stream().map(SyncHistory::details).toList());
        assertEquals(Optional.of(recent.get(0)), history.findById(recent.get(0).id()).join());
        assertTrue(history.delete(recent.get(0).id()).join());
        // Four rows minus the deleted one leaves three, counting the other player's row.
        assertEquals(3, history.findAll().join().size());
    }
}
