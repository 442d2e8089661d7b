/*
 * Checks PermissionManager's has and checkAndWarn against proxy CommandSenders that hold fixed
 * permission nodes. For the reload permission a console, an op, the admin node, the role wildcard
 * and the node itself all pass, while another plain node does not. On refusal checkAndWarn sends
 * the configured no-permission message, or a built-in one when it has no MessagesManager.
 */
package io.syrefen.synclink.permissions;

import io.syrefen.synclink.config.MessagesManager;

import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionManagerTest {

    /**
     * Messages come from messages.yml on the test class path, read as UTF-8.
     */
    private static final YamlConfiguration MESSAGES_FILE = YamlConfiguration.loadConfiguration(new InputStreamReader(
            PermissionManagerTest.class.getClassLoader().getResourceAsStream("messages.yml"), StandardCharsets.UTF_8));
    private static final String PREFIX = "<gradient:#5865F2:#7289DA>SyncLink</gradient> <dark_gray>»</dark_gray> ";
    /**
     * The last argument is true here and false in the MiniMessage-off test.
     */
    private static final MessagesManager MESSAGES = new MessagesManager(MESSAGES_FILE, PREFIX, true);

    /**
     * Plain text of every message the senders get; it starts empty in each test, as JUnit makes a
     * new instance per test.
     */
    private final List<String> received = new ArrayList<>();

    /** A sender that holds exactly the given nodes (hasPermission) and keeps what it is sent as plain text. */
    private CommandSender sender(Class<? extends CommandSender> type, boolean op, String... nodes) {
        Set<String> granted = Set.of(nodes);
        // The proxy implements only the given interface, so a console and a player proxy differ
        // only in type.
        return (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "isOp" -> op;
                    case "hasPermission" -> granted.contains((String) args[0]);
                    case "getName" -> "Tester";
                    case "sendMessage" -> {
                        // Components are turned into plain text; a plain string such as the
                        // built-in message is kept as is, colour codes included.
                        received.add(args[0] instanceof Component c ? PlainTextComponentSerializer.plainText().serialize(c) : (String) args[0]);
                        yield null;
                    }
                    // Any other call fails the test, so the manager may use only these four
                    // methods.
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "console holding nothing,   true,  false, '',               true",
            "op holding nothing,        false, true,  '',               true",
            "admin node,                false, false, synclink.admin,   true",
            "role wildcard node,        false, false, synclink.role.*,  true",
            "the node itself,           false, false, synclink.reload,  true",
            "another plain node,        false, false, synclink.status,  false",
    })
    void consoleOpAndAdminNodesPassOtherwiseTheNodeDecides(String who, boolean console, boolean op, String node, boolean allowed) {
        CommandSender sender = sender(console ? ConsoleCommandSender.class : Player.class, op, node);
        // Every row checks the reload permission.
        assertEquals(allowed, new PermissionManager(MESSAGES).has(sender, Permission.RELOAD));
    }

    @Test
    void checkAndWarnSendsTheNoPermissionMessageOnlyOnRefusal() {
        assertTrue(new PermissionManager(MESSAGES).checkAndWarn(sender(Player.class, false, "synclink.reload"), Permission.RELOAD));
        // A granted check sends nothing.
        assertEquals(List.of(), received);

        CommandSender steve = sender(Player.class, false);
        assertFalse(new PermissionManager(MESSAGES).checkAndWarn(steve, Permission.RELOAD));
        // With no MessagesManager the refusal still happens, with a built-in legacy-coloured text
        // instead of the configured one.
        assertFalse(new PermissionManager(null).checkAndWarn(steve, Permission.RELOAD));
        // First the configured message with its prefix, then the built-in one.
        assertEquals(List.of("SyncLink » You do not have permission to do that. (synclink.reload)",
                "§c❌ You do not have permission to execute this command. (synclink.reload)"), received);
    }

    @Test
    void withMiniMessageOffTheMessageKeepsItsValuesAsPlainText() {
        // With MiniMessage off the node name still appears in the plain text, just as with it on.
        assertFalse(new PermissionManager(new MessagesManager(MESSAGES_FILE, PREFIX, false)).checkAndWarn(sender(Player.class, false), Permission.RELOAD));
        assertEquals(List.of("SyncLink » You do not have permission to do that. (synclink.reload)"), received);
    }
}
