/*
 * Starts a fresh server per test and checks the log lines a sync writes when it cannot run. The
 * first test walks through three states in order: no mappings, then a mapping refused because no
 * bot is running, then a mapping written to roles.yml and reloaded so that a player's sync fails
 * and is retried. The second test starts without LuckPerms.
 */
package io.syrefen.synclink.sync;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.stubs.luckperms.LuckPermsStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Syncs that cannot run are skipped with their log line, and a failed sync is retried with back-off. */
class SyncPreconditionsTest {

    @Test
    void withoutMappingsOrBotTheSyncIsSkippedAndRetried() throws Exception {
        // Both debug flags are on so that the zero-mappings debug line reaches the log file.
        try (TestServer test = TestServer.start(Map.of("config.yml", Map.of(
                "plugin.debug", true, "logging.debug", true)))) {
            Path latest = test.plugin.getDataFolder().toPath().resolve("logs/latest.log");
            test.server.console("lp creategroup vip");
            test.server.join("Steve", false);
            // A debug line: in the file only.
            TestServer.await("the zero-mappings line", () -> Files.exists(latest) && read(latest)
                    .contains("[Sync Validation] Zero role mappings configured; skipping sync."));

            // No --discord-port is given, so the command is refused with the offline message.
            test.server.console("synclink role add vip VIP");
            test.awaitConsole("Discord bot is currently offline or not connected.");

            // roles.yml is written directly and then reloaded, because the command path above is
            // blocked while the bot is offline.
            Files.writeString(test.plugin.getDataFolder().toPath().resolve("roles.yml"),
                    "role-sync:\n  - minecraft-rank: vip\n    discord-role-id: \"1290000000000000102\"\n");
            test.server.console("synclink role reload");
            test.server.join("Alex", false);
            test.awaitLog("[Sync Validation] Discord Bot integration is unavailable.");
            // Retry delays double: attempt 1 waits 2s and attempt 2 waits 4s, out of 3.
            String failed = "SyncTask failed for player " + LuckPermsStandIn.offlineUuid("Alex") + ". Retrying in ";
            test.awaitLog(failed + "2s (Attempt 1/3)...");
            test.awaitLog(failed + "4s (Attempt 2/3)...");
        }
    }

    @Test
    void withoutLuckPermsTheSyncIsSkipped() throws Exception {
        try (TestServer test = TestServer.start(Map.of(
                "roles.yml", Map.of("role-sync", List.of(Map.of("minecraft-rank", "vip", "discord-role-id", "1290000000000000102")))),
                "--no-luckperms")) {
            test.server.join("Steve", false);
            test.awaitLog("[Sync Validation] LuckPerms integration is unavailable.");
        }
    }

    /**
     * Returns "" while the file is missing or unreadable, so the await keeps polling instead of
     * failing.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
