package io.syrefen.synclink.sync;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.api.events.RoleSyncStartEvent;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.repository.RepositoryManager;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import io.syrefen.synclink.stubs.luckperms.LuckPermsStandIn;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Role sync both ways through the plug-in, LuckPerms and Discord stand-ins: mapping vip → VIP, Steve linked
 * to the Discord member steve (who also has the unmapped role Member).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoleSyncTest {

    private static final UUID STEVE = LuckPermsStandIn.offlineUuid("Steve");
    /**
     * Shared by the ordered tests, so each starts from the state the one before it left.
     */
    private static TestServer test;
    private static SyncWatch watch;
    private static DiscordStandIn discord;

    @BeforeAll
    static void start() throws Exception {
        // Starts in MC_TO_DC with one mapping, LuckPerms group vip to Discord role …102.
        test = TestServer.start(Map.of(
                "config.yml", Map.of("sync.mode", "MC_TO_DC"),
                "roles.yml", Map.of("role-sync", List.of(Map.of("minecraft-rank", "vip", "discord-role-id", "1290000000000000102")))),
                "--discord-port", "0");
        // The watch is tied to this server; every test syncs through its run and settle.
        watch = SyncWatch.on(test);
        discord = DiscordStandIn.current();
        test.server.console("lp creategroup vip");
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /**
     * Sets the live main config without a reload; the tests rely on the following syncs seeing the
     * new mode.
     */
    private static void mode(String mode) {
        test.plugin.getConfigManager().getMainConfig().set("sync.mode", mode);
    }

    /**
     * Steve's LuckPerms info text, polled for its Parent Groups line.
     */
    private static String lpGroups() {
        return test.server.console("lp user Steve info");
    }

    @Test
    @Order(1)
    void linkingCarriesTheGroupToDiscord() {
        RepositoryManager repos = test.plugin.getDatabaseManager().getRepositoryManager();
        // Steve joins vip while linked under DC_TO_MC (a no-op sync), then the link is dropped without events.
        repos.getLinkedPlayerRepository().save(new LinkedPlayer(STEVE, "Steve", "1290000000000000302", "steve", null, null, null)).join();
        mode("DC_TO_MC");
        watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user Steve parent add vip"));
        repos.getLinkedPlayerRepository().delete(STEVE).join();
        mode("MC_TO_DC");
        // A link code 4242 for Steve, unused and with no timestamps.
        repos.getLinkCodeRepository().save(new LinkCode("4242", STEVE, null, null, false)).join();

        // steve runs /link in Discord; the new link triggers a PLAYER_LINK sync that adds VIP.
        SyncResult result = watch.run(SyncTrigger.PLAYER_LINK, () -> discord.runCommand("steve", "link code:4242", 10_000));
        assertEquals(1, result.rolesAdded());
        // Member is unmapped and stays.
        assertEquals(Set.of("VIP", "Member"), discord.memberRoleNames("steve"));
    }

    /** Each time VIP is first taken from steve in Discord, which MC_TO_DC does not carry back. */
    @ParameterizedTest(name = "{0}")
    @Order(2)
    @CsvSource(delimiter = '|', textBlock = """
            join                          | PLAYER_JOIN
            synclink sync Steve           | MANUAL_SYNC
            synclink syncall              | PERIODIC_SWEEP
            discord run steve sync self   | MANUAL_COMMAND
            periodic sweep                | PERIODIC_SWEEP
            """)
    void theMappedRoleComesBackOn(String action, SyncTrigger trigger) {
        // Under MC_TO_DC, taking VIP away in Discord raises a sync that adds nothing back.
        assertEquals(0, watch.run(SyncTrigger.DISCORD_ROLE_CHANGE,
                () -> discord.handle("role remove steve VIP".split(" "))).rolesAdded());
        assertEquals(Set.of("Member"), discord.memberRoleNames("steve"));

        // Join and the periodic sweep call the server and the engine directly; every other action
        // is a console line.
        SyncResult result = watch.run(trigger, () -> {
            switch (action) {
                case "join" -> test.server.join("Steve", false);
                case "periodic sweep" -> test.plugin.getSyncEngine().requestSyncAll();
                default -> test.server.console(action);
            }
        });
        // Each trigger restores exactly one role, VIP.
        assertEquals(1, result.rolesAdded());
        assertEquals(Set.of("VIP", "Member"), discord.memberRoleNames("steve"));
    }

    @Test
    @Order(3)
    void groupChangesReachDiscordAndLeaveUnmappedRoles() {
        assertEquals(1, watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user Steve parent remove vip")).rolesAdded());
        // Only the mapped role goes; Member stays.
        assertEquals(Set.of("Member"), discord.memberRoleNames("steve"));
        assertEquals(1, watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user Steve parent add vip")).rolesAdded());
        assertEquals(Set.of("VIP", "Member"), discord.memberRoleNames("steve"));

        // With remove-old-roles off, losing the group leaves its Discord role in place.
        test.plugin.getConfigManager().getMainConfig().set("sync.remove-old-roles", false);
        try {
            assertEquals(0, watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user Steve parent remove vip")).rolesAdded());
            assertEquals(Set.of("VIP", "Member"), discord.memberRoleNames("steve"));
        } finally {
            // finally turns removal back on and re-adds vip, so the next test finds Steve in vip.
            test.plugin.getConfigManager().getMainConfig().set("sync.remove-old-roles", true);
            watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user Steve parent add vip"));
        }
    }

    @Test
    @Order(4)
    void discordRoleChangesReachLuckPerms() {
        // BOTH lets Discord changes reach LuckPerms; finally puts MC_TO_DC back.
        mode("BOTH");
        try {
            // jordan is not linked: the change is ignored, and the next sync is steve's.
            discord.handle("role add jordan VIP".split(" "));
            assertEquals(1, watch.run(SyncTrigger.DISCORD_ROLE_CHANGE, () -> discord.handle("role remove steve VIP".split(" "))).rolesAdded());
            // LuckPerms is polled because the change lands after the sync; the newline after
            // default ensures no other parent follows.
            TestServer.await("vip removed", () -> lpGroups().contains("Parent Groups: default\n"));
            assertEquals(1, watch.run(SyncTrigger.DISCORD_ROLE_CHANGE, () -> discord.handle("role add steve VIP".split(" "))).rolesAdded());
            TestServer.await("vip added", () -> lpGroups().contains("Parent Groups: default, vip"));
            // Waits for remaining sync work before Discord is checked.
            watch.settle();
            assertEquals(Set.of("VIP", "Member"), discord.memberRoleNames("steve"));
            // Every RoleSyncStartEvent seen was for Steve, so jordan's role change started none.
            assertTrue(watch.events.stream().allMatch(e -> !(e instanceof RoleSyncStartEvent s) || s.getContext().uuid().equals(STEVE)));
        } finally {
            mode("MC_TO_DC");
        }
    }

    @Test
    @Order(5)
    void aFullSyncInBothModesBringsDisagreeingSidesInStep() {
        // Under DC_TO_MC the LuckPerms removal does not reach Discord, leaving the sides
        // disagreeing: no vip in LuckPerms, VIP in Discord.
        mode("DC_TO_MC");
        watch.run(SyncTrigger.MC_GROUP_CHANGE, () -> test.server.console("lp user Steve parent remove vip"));
        assertEquals(Set.of("VIP", "Member"), discord.memberRoleNames("steve"));
        mode("BOTH");
        try {
            // A manual sync under BOTH settles on the LuckPerms side here: VIP leaves Discord and
            // vip is not added back.
            watch.run(SyncTrigger.MANUAL_SYNC, () -> test.server.console("synclink sync Steve"));
            watch.settle();
            assertEquals(Set.of("Member"), discord.memberRoleNames("steve"));
            assertTrue(lpGroups().contains("Parent Groups: default\n"));

            // A second sync finds nothing to add and changes neither side.
            assertEquals(0, watch.run(SyncTrigger.MANUAL_SYNC, () -> test.server.console("synclink sync Steve")).rolesAdded());
            watch.settle();
            assertEquals(Set.of("Member"), discord.memberRoleNames("steve"));
            assertTrue(lpGroups().contains("Parent Groups: default\n"));
        } finally {
            mode("MC_TO_DC");
        }
    }
}
