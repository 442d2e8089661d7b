/*
 * Runs the plug-in against a live MariaDB database, with all tables dropped before and after each
 * test. One test starts on MariaDB, checks that migration created exactly the five expected
 * tables, checks that status reports the engine through the console and through Discord, and
 * round-trips each repository. The other starts with a wrong password and expects the plug-in
 * disabled with the database's refusal and a startup error in the log.
 */
package io.syrefen.synclink.database;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.entity.SyncHistory;
import io.syrefen.synclink.database.repository.RepositoryManager;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Storage on the MariaDB server that .ci/mariadb starts (127.0.0.1:3306, synclink_test, synclink/synclink). */
class MariaDbStorageTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/synclink_test";
    private static final List<String> TABLES =
            List.of("linked_players", "link_codes", "plugin_settings", "schema_version", "sync_history");

    /**
     * Builds the database.yml override; the copied HashMap lets the password be added after the
     * fixed settings.
     */
    private static Map<String, Map<String, Object>> database(String type, String password) {
        Map<String, Object> db = new HashMap<>(Map.of("database.type", type, "database.host", "127.0.0.1",
                "database.port", 3306, "database.database", "synclink_test", "database.username", "synclink"));
        db.put("database.password", password);
        return Map.of("database.yml", db);
    }

    /** Each run starts from an empty database, so the plug-in's migration creates every table. */
    @BeforeEach
    @AfterEach
    void dropTables() throws Exception {
        // Connects directly rather than through the plug-in, so cleanup also works after the
        // wrong-password test, where the plug-in never gets a connection.
        try (Connection c = DriverManager.getConnection(URL, "synclink", "synclink"); Statement s = c.createStatement()) {
            // One DROP with a comma list; IF EXISTS makes it do nothing on an empty database.
            s.execute("DROP TABLE IF EXISTS " + String.join(", ", TABLES));
        }
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        // Ten seconds bounds each call, so a stuck query fails the test instead of hanging it.
        return future.get(10, TimeUnit.SECONDS);
    }

    /** Whole seconds from the test's start: TIMESTAMP columns keep no fraction. */
    private final long start = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Offsets are in seconds from the rounded start; for example, with start at 1700000000000 ms,
     * at(-3600) is 1699999996400 ms, an hour earlier.
     */
    private Timestamp at(long seconds) {
        return new Timestamp(start + seconds * 1000);
    }

    @Test
    void startsOnMariaDbAndRoundTrips() throws Exception {
        try (TestServer test = TestServer.start(database("MARIADB", "synclink"), "--no-luckperms", "--discord-port", "0")) {
            assertTrue(test.plugin.isEnabled());
            List<String> tables = new ArrayList<>();
            // Uses the plug-in's own connection provider, so the listing covers the database the
            // plug-in is using; SHOW TABLES puts each name in column 1.
            try (Connection c = test.plugin.getDatabaseManager().getConnectionProvider().getConnection();
                 ResultSet rs = c.createStatement().executeQuery("SHOW TABLES")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            // Sorting both lists compares them as sets, whatever order the server lists them in.
            assertEquals(TABLES.stream().sorted().toList(), tables.stream().sorted().toList());

            test.server.console("synclink status");
            test.awaitConsole("Connected (MARIADB)");
            test.server.console("synclink diagnostics");
            test.awaitConsole("Database Engine: MARIADB");
            String answer = DiscordStandIn.current().runCommand("alex", "status", 10_000);
            assertTrue(answer.contains("Connected (MARIADB)"), answer);

            RepositoryManager repos = test.plugin.getDatabaseManager().getRepositoryManager();
            UUID uuid = UUID.randomUUID();

            // Links: the second save updates the names but keeps the first linked_at.
            var links = repos.getLinkedPlayerRepository();
            // The first of the three timestamps is the one kept across saves; the other two are
            // replaced.
            LinkedPlayer first = new LinkedPlayer(uuid, "Steve", "1001", "steve#1", at(-3600), at(-60), at(-30));
            get(links.save(first));
            assertEquals(Optional.of(first), get(links.findById(uuid)));
            assertEquals(Optional.of(first), get(links.findByDiscordId("1001")));
            LinkedPlayer again = new LinkedPlayer(uuid, "Steve2", "1001", "steve#2", at(0), at(0), at(0));
            get(links.save(again));
            // Expected row: names and the last two timestamps from the second save, linkedAt from
            // the first.
            assertEquals(Optional.of(new LinkedPlayer(uuid, "Steve2", "1001", "steve#2", first.linkedAt(), at(0), at(0))),
                    get(links.findById(uuid)));
            assertEquals(1, get(links.countAll()));
            // deleteByDiscordId reports true because a row was removed.
            assertTrue(get(links.deleteByDiscordId("1001")));
            assertFalse(get(links.exists(uuid)));

            // Codes: saved, found active, marked used, purged.
            var codes = repos.getLinkCodeRepository();
            // Created at 0 and expiring 300 seconds later, so the code is still active for
            // findActiveByUuid.
            LinkCode code = new LinkCode("AB12", uuid, at(0), at(300), false);
            get(codes.save(code));
            assertEquals(Optional.of(code), get(codes.findById("AB12")));
            assertEquals(Optional.of(code), get(codes.findActiveByUuid(uuid)));
            assertTrue(get(codes.markAsUsed("AB12")));
            assertTrue(get(codes.findById("AB12")).orElseThrow().used());
            // purgeExpired removes the code although its expiry is still in the future, because it
            // is now used.
            assertEquals(1, get(codes.purgeExpired()));
            assertFalse(get(codes.exists("AB12")));

            // Settings: the second set replaces the value (the MySQL upsert).
            var settings = repos.getPluginSettingsRepository();
            get(settings.setValue("motd", "one"));
            get(settings.setValue("motd", "two"));
            // Two sets of the same key leave one row holding the later value.
            assertEquals(Optional.of("two"), get(settings.getValue("motd")));
            assertEquals(1, get(settings.findAll()).size());
            assertTrue(get(settings.delete("motd")));

            // History: newest first, ids from AUTO_INCREMENT.
            var history = repos.getSyncHistoryRepository();
            get(history.save(new SyncHistory(0, uuid, "LINK", "linked", at(-10))));
            get(history.logHistory(uuid, "SYNC", "+vip"));
            // The SYNC entry is logged now and LINK was saved 10 seconds earlier, so newest-first
            // puts SYNC before LINK.
            List<SyncHistory> recent = get(history.findRecentByUuid(uuid, 10));
            assertEquals(List.of("SYNC", "LINK"), recent.stream().map(SyncHistory::action).toList());
            assertEquals("+vip", recent.get(0).details());
            // The saved entry was given id 0 and the database assigned the real one; looking up
            // that id returns the same entry.
            assertEquals(Optional.of(recent.get(1)), get(history.findById(recent.get(1).id())));
        }
    }

    @Test
    void wrongPasswordStopsTheStart() throws Exception {
        try (TestServer test = TestServer.start(database("MARIADB", "wrong"), "--no-luckperms")) {
            // TestServer.start returns once the plug-in is disabled, so the check does not race
            // the startup.
            assertFalse(test.plugin.isEnabled());
            test.awaitLog("Access denied for user 'synclink'");
            assertTrue(test.server.output().stream().anyMatch(l -> l.contains("CRITICAL ERROR during SyncLink plugin startup")));
        }
    }
}
