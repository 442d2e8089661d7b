package io.syrefen.synclink.luckperms;

import io.syrefen.synclink.luckperms.manager.GroupManager;
import io.syrefen.synclink.luckperms.manager.UserManager;
import io.syrefen.synclink.luckperms.model.GroupCache;
import io.syrefen.synclink.luckperms.service.LuckPermsService;
import io.syrefen.synclink.luckperms.service.PrimaryGroupResolver;
import io.syrefen.synclink.stubs.luckperms.LuckPermsStandIn;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The parts under the jobs, on the LuckPerms stand-in alone (no server): vip inherits builder; Alex is in vip. */
class LuckPermsRulesTest {

    final LuckPermsStandIn standIn = new LuckPermsStandIn();
    final LuckPerms api = standIn.api();
    final UUID alex = LuckPermsStandIn.offlineUuid("Alex");
    final PrimaryGroupResolver resolver = new PrimaryGroupResolver();
    final GroupCache cache = new GroupCache();
    /**
     * The service is built from the same api, resolver and cache that the tests read directly.
     */
    final LuckPermsService service = new LuckPermsService(new UserManager(api), new GroupManager(api), resolver, cache,
            new PluginLogger(Logger.getLogger("test")));

    @BeforeEach
    void setUp() {
        standIn.register();
        for (String line : new String[]{"lp creategroup vip", "lp creategroup builder",
                "lp group vip parent add builder", "lp user Alex parent add vip"}) {
            standIn.handle(line.split(" "));
        }
    }

    @AfterEach
    void tearDown() {
        standIn.unregister();
    }

    @Test
    void resolverSetsHoldPrimaryParentsAndInheritedGroups() {
        // A parent node is kept even when its group is gone (and with it what the group inherited).
        User user = api.getUserManager().getUser(alex);
        // Having vip as a parent does not make it primary; the primary group stays default.
        assertEquals("default", resolver.resolvePrimaryGroup(user));
        assertEquals(Set.of("default", "vip", "builder"), resolver.resolveInheritedGroups(user));
        standIn.handle("lp deletegroup vip".split(" "));
        assertEquals(Set.of("default", "vip"), resolver.resolveInheritedGroups(user));
        // parent set replaces every parent, default included, leaving builder alone.
        standIn.handle("lp user Alex parent set builder".split(" "));
        assertEquals("builder", resolver.resolvePrimaryGroup(user));
        assertEquals(Set.of("builder"), resolver.resolveInheritedGroups(user));
        // A null user resolves to default for both the primary group and the inherited set.
        assertEquals("default", resolver.resolvePrimaryGroup(null));
        assertEquals(Set.of("default"), resolver.resolveInheritedGroups(null));
    }

    @Test
    void cacheMissesLoadFromLuckPermsAndHitsDoNot() {
        cache.putPrimaryGroup(alex, "Stale");
        // A cached value is returned without asking LuckPerms, lower-cased: Stale comes back as
        // stale.
        assertEquals("stale", service.getPrimaryGroup(alex).join());
        cache.invalidate(alex);
        // After invalidate, the miss loads default from LuckPerms and stores it in the cache.
        assertEquals("default", service.getPrimaryGroup(alex).join());
        assertEquals("default", cache.getPrimaryGroup(alex));

        // An empty cached set does not count as a hit: the groups are loaded and the cached entry
        // is overwritten.
        cache.putInheritedGroups(alex, Set.of());
        assertEquals(Set.of("default", "vip", "builder"), service.getInheritedGroups(alex).join());
        assertEquals(Set.of("default", "vip", "builder"), cache.getInheritedGroups(alex));
    }

    @Test
    void addGroupRefusesUnknownGroupWithoutLoadingUser() {
        UUID sam = LuckPermsStandIn.offlineUuid("Sam");
        assertFalse(service.addGroup(sam, "ghost").join());
        assertNull(api.getUserManager().getUser(sam));

        // Group names match regardless of case; the node is stored under the lower-case name.
        assertTrue(service.addGroup(sam, "VIP").join());
        assertTrue(api.getUserManager().getUser(sam).getNodes(NodeType.INHERITANCE).stream()
                .anyMatch(n -> n.getGroupName().equals("vip")));
    }
}
