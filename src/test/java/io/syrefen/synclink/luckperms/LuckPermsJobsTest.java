package io.syrefen.synclink.luckperms;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.api.events.PlayerGroupAddedEvent;
import io.syrefen.synclink.api.events.PlayerGroupRemovedEvent;
import io.syrefen.synclink.api.events.PrimaryGroupChangedEvent;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.repository.LinkedPlayerRepository;
import io.syrefen.synclink.luckperms.model.GroupCache;
import io.syrefen.synclink.luckperms.service.LuckPermsService;
import io.syrefen.synclink.stubs.luckperms.LuckPermsStandIn;
import io.syrefen.synclink.stubs.server.StubPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One server with LuckPerms: groups vip (inheriting builder, prefix [VIP]), builder and staff. */
class LuckPermsJobsTest {

    /**
     * Shared by every test; started once in start and closed in stop.
     */
    static TestServer test;
    /**
     * Every event the Recorder hears, as "<uuid> <change>"; copy-on-write because handlers may add
     * lines while a test reads the list.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Turns each group event into one line: +group, -group, or old>new for a primary group change.
     */
    public static final class Recorder implements Listener {
        @EventHandler
        public void on(PlayerGroupAddedEvent e) { events.add(e.getUuid() + " +" + e.getGroupName()); }

        @EventHandler
        public void on(PlayerGroupRemovedEvent e) { events.add(e.getUuid() + " -" + e.getGroupName()); }

        @EventHandler
        public void on(PrimaryGroupChangedEvent e) { events.add(e.getUuid() + " " + e.getOldGroup() + ">" + e.getNewGroup()); }
    }

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        // Listener registration is run on the server's main thread.
        test.server.runOnMain(() -> test.server.getPluginManager().registerEvents(new Recorder(), test.plugin));
        // vip gets builder as parent and a prefix of weight 10, which the profile and whois test
        // expects to see.
        for (String line : List.of("lp creategroup vip", "lp creategroup builder", "lp creategroup staff",
                "lp group vip parent add builder", "lp group vip meta setprefix 10 [VIP]")) {
            test.server.console(line);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    private static List<String> eventsOf(UUID uuid) {
        // Drops the 36-character UUID and the space after it, so "<uuid> +vip" becomes "+vip".
        return events.stream().filter(e -> e.startsWith(uuid.toString())).map(e -> e.substring(37)).toList();
    }

    private static User user(String name) {
        return LuckPermsStandIn.get().api().getUserManager().getUser(LuckPermsStandIn.offlineUuid(name));
    }

    private static List<String> parents(User user) {
        // Parent group names only, taken from the user's inheritance nodes.
        return user.getNodes(NodeType.INHERITANCE).stream().map(InheritanceNode::getGroupName).toList();
    }

    @Test
    void profileAndWhoisShowLuckPermsGroupsOfLinkedPlayer() {
        // Steve (online) asks for his profile; the console asks whois of Zoe (offline). Both are linked.
        LinkedPlayerRepository links = test.plugin.getDatabaseManager().getRepositoryManager().getLinkedPlayerRepository();
        StubPlayer steve = test.server.join("Steve", false);
        // join blocks until each save finishes, so both links exist before the LuckPerms commands
        // and /profile run.
        links.save(new LinkedPlayer(steve.getUniqueId(), "Steve", "111111111111111111", "steve", null, null, null)).join();
        links.save(new LinkedPlayer(LuckPermsStandIn.offlineUuid("Zoe"), "Zoe", "222222222222222222", "zoe", null, null, null)).join();
        for (String name : List.of("Steve", "Zoe")) {
            // Each player gets vip both as a parent and as primary group, with default still among
            // the parents.
            test.server.console("lp user " + name + " parent add vip");
            test.server.console("lp user " + name + " parent switchprimarygroup vip");
        }

        test.server.console("as Steve /profile");
        // Waits until Steve has been sent the Prefix line and returns everything he received.
        List<String> profile = TestServer.awaitReceived(steve, "Prefix:");
        assertTrue(profile.contains("• Primary Rank: vip"), profile::toString);
        // The additional groups are accepted in either order.
        assertTrue(profile.stream().anyMatch(l -> l.matches("• Additional Groups: (default, builder|builder, default)")), profile::toString);
        // Splitting on ", " counts the inherited group names; three are expected.
        assertTrue(profile.stream().anyMatch(l -> l.startsWith("• Inherited Groups: ") && l.split(", ").length == 3), profile::toString);
        assertTrue(profile.contains("• Prefix: [VIP]"), profile::toString);

        test.server.console("synclink whois Zoe");
        // Console output is awaited the same way, up to the line listing all groups.
        List<String> whois = test.awaitConsole("All LuckPerms Groups:");
        assertTrue(whois.contains("LuckPerms Primary Rank: vip"), whois::toString);
        assertTrue(whois.stream().anyMatch(l -> l.startsWith("All LuckPerms Groups: ") && l.split(", ").length == 3), whois::toString);
    }

    @Test
    void groupChangesRaiseEventsAndQueueSync() {
        UUID alex = LuckPermsStandIn.offlineUuid("Alex");
        // With no mapping the queued sync fails and is retried: one such line per new request.
        String queued = "SyncTask failed for player " + alex + ". Retrying in 2s";
        // n counts the changes made so far; expected copies it because the lambda can only capture
        // an effectively final local.
        int n = 0;
        for (String change : List.of("parent add vip", "parent switchprimarygroup vip", "parent remove vip")) {
            test.server.console("lp user Alex " + change);
            int expected = ++n;
            // After the k-th change exactly k retry lines must exist, so each change gives its own
            // sync request, none merged or dropped.
            TestServer.await("sync request " + expected, () ->
                    test.server.output().stream().filter(l -> l.contains(queued)).count() == expected);
        }
        // Three commands give four events: removing vip also moves the primary group back from vip
        // to default.
        assertEquals(List.of("+vip", "default>vip", "-vip", "vip>default"), eventsOf(alex));
    }

    @Test
    void listenerIgnoresGroupNodesAndNonInheritanceNodes() {
        UUID bob = LuckPermsStandIn.offlineUuid("Bob");
        // This add happens before stderr is captured and is Bob's first event.
        test.server.console("lp user Bob parent add staff");
        // A listener letting these through would fail on them, which the stand-in prints as "... handler failed".
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            // A group's own parent change, then a prefix meta node on Bob, then a real inheritance
            // change on Bob.
            test.server.console("lp group staff parent add builder");
            test.server.console("lp user Bob meta setprefix 5 [Bob]");
            test.server.console("lp user Bob parent add vip");
        } finally {
            System.setErr(err);
        }
        // Only the two inheritance changes on Bob become events.
        assertEquals(List.of("+staff", "+vip"), eventsOf(bob));
        assertFalse(errors.toString().contains("handler failed"), errors::toString);
    }

    @Test
    void serviceChangesUserAndClearsCache() {
        LuckPermsService service = test.plugin.getLuckPermsManager().getLuckPermsService();
        GroupCache cache = test.plugin.getLuckPermsManager().getGroupCache();
        UUID sam = LuckPermsStandIn.offlineUuid("Sam");

        assertTrue(service.addGroup(sam, "vip").join());
        assertEquals(List.of("default", "vip"), parents(user("Sam")));
        assertNull(cache.getPrimaryGroup(sam));

        assertTrue(service.setPrimaryGroup(sam, "vip").join());
        assertEquals("vip", user("Sam").getPrimaryGroup());
        assertNull(cache.getPrimaryGroup(sam));

        assertTrue(service.removeGroup(sam, "vip").join());
        assertEquals(List.of("default"), parents(user("Sam")));
        assertNull(cache.getPrimaryGroup(sam));
    }

    @Test
    void roleTabCompletionOffersLuckPermsGroups() {
        // The trailing space asks for completions of an empty group argument; the returned text
        // must name all four groups.
        String all = test.server.console("tab console synclink role add ");
        for (String group : List.of("default", "vip", "builder", "staff")) {
            assertTrue(all.contains(group), all);
        }
        // A prefix narrows the list: of the four groups only builder starts with b.
        assertEquals("Completions: [builder]", test.server.console("tab console synclink role set b"));
    }
}
