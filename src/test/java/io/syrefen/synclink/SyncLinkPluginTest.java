/*
 * Starts a real test server with SyncLink through TestServer, passing "--no-luckperms", and checks
 * what the plugin leaves behind. The first test looks for the default config files, the SQLite
 * tables and the per-category log files, then waits for the startup lines of the schema migration
 * and the sync engine. The second stops the server and checks that the plugin is disabled, its
 * static instance cleared, the database reported unhealthy with its executor shut down, and that
 * the shutdown lines appear with no "Error closing" output.
 */
package io.syrefen.synclink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncLinkPluginTest {

    @Test
    void startCreatesConfigFilesDatabaseTablesAndLogFiles() throws Exception {
        try (TestServer test = TestServer.start("--no-luckperms")) {
            Path data = test.dir.resolve("plugins/SyncLink");
            for (String file : List.of("config.yml", "database.yml", "roles.yml", "messages.yml")) {
                assertTrue(Files.isRegularFile(data.resolve(file)), file);
            }

            List<String> tables = new ArrayList<>();
            // Opens the plugin's SQLite file directly and lists its tables from sqlite_master, so
            // the check does not depend on the plugin's own database classes.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("synclink.db"));
                 ResultSet rs = db.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            assertTrue(tables.containsAll(List.of("schema_version", "linked_players", "link_codes", "plugin_settings", "sync_history")), tables.toString());

            List<String> logs = List.of("latest.log", "database.log", "discord.log", "link.log", "sync.log", "security.log");
            // Log files are written by a background writer thread, so the test polls until they
            // all exist instead of asserting right away.
            TestServer.await("log files " + logs, () -> logs.stream().allMatch(f -> Files.isRegularFile(data.resolve("logs").resolve(f))));
            test.awaitLog("[SyncLink] [DATABASE] Schema migrations completed. Tables loaded. Migration version: 1");
            test.awaitLog("[SyncLink] [ROLE_SYNC] SyncEngine started successfully.");
        }
    }

    @Test
    void stopClosesComponentsAndPrintsShutdownBanner() throws Exception {
        try (TestServer test = TestServer.start("--no-luckperms")) {
            // Everything below is checked after the server has stopped, so it tests the plugin's
            // shutdown path.
            test.server.stop();

            assertFalse(test.plugin.isEnabled());
            assertNull(SyncLinkPlugin.getInstance());
            assertFalse(test.plugin.getDatabaseManager().isHealthy());
            assertTrue(test.plugin.getDatabaseManager().getExecutorService().isShutdown());
            List<String> output = test.server.output();
            assertTrue(output.stream().anyMatch(l -> l.endsWith("[SyncLink] SyncLink v1.0.0 Shutting Down...")), "shutdown banner");
            assertTrue(output.stream().anyMatch(l -> l.contains("[ROLE_SYNC] SyncEngine shut down cleanly.")), "sync engine closed");
            // Any component that fails while closing shows up as an "Error closing" line, which
            // fails this check.
            assertTrue(output.stream().noneMatch(l -> l.contains("Error closing")), "a component failed to close");
        }
    }
}
