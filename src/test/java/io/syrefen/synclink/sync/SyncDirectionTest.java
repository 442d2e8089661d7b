/*
 * Checks that a manual sync changes a role only in a direction allowed by both the sync.mode on
 * the live config and the direction the sync requests. Setup links the three players and adds each
 * to vip from the console, waiting for the MC_GROUP_CHANGE sync that each addition causes. Each
 * case settles, notes how many events the watch holds, runs executeSync, then compares rolesAdded
 * and the directions of that player's role-change events recorded after that point. The rows
 * depend on running in order: once a row makes a player's change, later rows for that player no
 * longer expect it.
 */
package io.syrefen.synclink.sync;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.api.events.PlayerRoleSynchronizedEvent;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import io.syrefen.synclink.stubs.luckperms.LuckPermsStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * sync.mode against the direction a sync asks for. Mappings vip → VIP and member → Member, additions only:
 * Steve, Alex and Sam are in vip but lack VIP in Discord, and have Member in Discord but not the member group,
 * so each direction has one change to make until a sync makes it.
 */
class SyncDirectionTest {

    private static TestServer test;
    private static SyncWatch watch;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The guild file is written to the per-class temporary folder, so the bundled resource
        // stays unchanged.
        Path guild = dir.resolve("guild.json");
        // The replace only matches the exact text of sam's entry; if that text differs, nothing is
        // replaced, Sam keeps VIP, and his MC_TO_DC row finds nothing to add.
        try (InputStream in = DiscordStandIn.class.getResourceAsStream("/discord-guild.json")) {
            Files.writeString(guild, new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"sam\", \"roles\": [\"VIP\", \"Member\"]", "\"sam\", \"roles\": [\"Member\"]"));
        }
        // Starts in DC_TO_MC with removal turned off, so a sync can only add roles and rolesAdded
        // counts a case's changes.
        test = TestServer.start(Map.of(
                "config.yml", Map.of("sync.mode", "DC_TO_MC", "sync.remove-old-roles", false),
                "roles.yml", Map.of("role-sync", List.of(
                        Map.of("minecraft-rank", "vip", "discord-role-id", "1290000000000000102"),
                        Map.of("minecraft-rank", "member", "discord-role-id", "1290000000000000101")))),
                "--discord-port", "0", "--discord-guild", guild.toString());
        // Registered before the console commands below, so their syncs are recorded and run can
        // wait for each one.
        watch = SyncWatch.on(test);
        test.server.console("lp creategroup vip");
        test.server.console("lp creategroup member");
        Map.of("Steve", "1290000000000000302", "Alex", "1290000000000000301", "Sam", "1290000000000000303").forEach((name, id) -> {
            // join waits for the save, so the link exists before the group change starts a sync
            // for that player.
            test.plugin.getDatabaseManager().getRepositoryManager().getLinkedPlayerRepository()
                    .save(new LinkedPlayer(LuckPermsStandIn.offlineUuid(name), name, id, name.toLowerCase(), null, null, null)).join();
            // Waiting for each player's sync before the next keeps setup syncs from overlapping,
            // and keeps them out of the cases.
            watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user " + name + " parent add vip"));
        });
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /**
     * An expected cell lists directions separated by spaces; '' is an empty string and means no
     * role change at all.
     */
    @ParameterizedTest(name = "mode {0}, sync {1}: {3}")
    @CsvSource(delimiter = '|', textBlock = """
            DISABLED | BOTH     | Steve | failure
            MC_TO_DC | DC_TO_MC | Steve | ''
            DC_TO_MC | MC_TO_DC | Steve | ''
            BOTH     | BOTH     | Steve | MC_TO_DC DC_TO_MC
            MC_TO_DC | BOTH     | Alex  | MC_TO_DC
            BOTH     | DC_TO_MC | Alex  | DC_TO_MC
            DC_TO_MC | BOTH     | Sam   | DC_TO_MC
            BOTH     | MC_TO_DC | Sam   | MC_TO_DC
            """)
    void bothTheModeAndTheRequestMustAllowADirection(String mode, SyncDirection direction, String player, String expected) throws Exception {
        // Waits out echoes of earlier changes, so the events recorded after from belong to this
        // sync alone.
        watch.settle();
        // The mode is changed on the loaded config without a restart, before the sync reads it.
        test.plugin.getConfigManager().getMainConfig().set("sync.mode", mode);
        UUID uuid = LuckPermsStandIn.offlineUuid(player);
        int from = watch.events.size();
        SyncResult result = test.plugin.getSyncEngine().getRoleSyncService()
                .executeSync(new SyncContext(uuid, null, direction, SyncTrigger.MANUAL_SYNC, 0)).get(10, TimeUnit.SECONDS);

        if (expected.equals("failure")) {
            assertEquals("Role sync is disabled in config", result.failureReason());
            return;
        }
        // An empty cell splits to [""], which the filter drops, giving a set of zero; "MC_TO_DC
        // DC_TO_MC" gives a set of two.
        Set<String> directions = Arrays.stream(expected.split(" ")).filter(d -> !d.isEmpty()).collect(Collectors.toSet());
        // Each direction has exactly one role to add, so the number of roles added equals the
        // number of directions.
        assertEquals(directions.size(), result.rolesAdded());
        // Change events can arrive after the result does, so the count is polled until it matches.
        TestServer.await(directions.size() + " role change(s)", () -> changes(from, uuid).size() == directions.size());
        assertEquals(directions, changes(from, uuid).stream().map(e -> e.getDirection().name()).collect(Collectors.toSet()));
    }

    @Test
    void theShortModeNamesAreNotReportedAsUnknown() {
        // Scans all console output of the shared server, so it also covers mode changes made by
        // any case that ran earlier.
        assertTrue(test.server.output().stream().noneMatch(l -> l.contains("Unknown sync mode")));
    }

    private static List<PlayerRoleSynchronizedEvent> changes(int from, UUID uuid) {
        return watch.events.subList(from, watch.events.size()).stream()
                .filter(e -> e instanceof PlayerRoleSynchronizedEvent c && c.getUuid().equals(uuid))
                .map(PlayerRoleSynchronizedEvent.class::cast).toList();
    }
}
