// Stand-in for Paper's command senders (host side): op status, permissions and plain-text messages.
package io.syrefen.synclink.stubs.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.NotNull;

/**
 * Permissions as Bukkit works them out: plugin.yml defaults for this op status first, then what was set
 * for this sender; a permission that is set also sets its children (true children follow it, false ones
 * get the opposite). A permission set nowhere falls back to its default, an undeclared one to op.
 */
abstract class StubSender implements CommandSender {

    protected final StubServer server;
    private final String name;
    private volatile boolean op;
    private final Map<String, Boolean> granted = new ConcurrentHashMap<>();

    StubSender(StubServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /** Shows a message this sender received, already as plain text. */
    protected abstract void receive(String plainText);

    @Override
    public void sendMessage(@NotNull Component message) {
        receive(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendMessage(@NotNull String message) {
        receive(message.replaceAll("§[0-9a-fk-orxA-FK-ORX]", ""));
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    /** Sets (true/false) a permission for this sender, as a permission plug-in or attachment would. */
    void grant(String permission, boolean value) {
        granted.put(permission.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(@NotNull String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Map<String, Permission> declared = server.plugins().permissions();
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission perm : declared.values()) {
            if (perm.getDefault().getValue(op)) {
                apply(effective, declared, perm.getName(), true, new HashSet<>());
            }
        }
        granted.forEach((name, value) -> apply(effective, declared, name, value, new HashSet<>()));
        Boolean value = effective.get(node);
        if (value != null) {
            return value;
        }
        Permission perm = declared.get(node);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op);
    }

    private static void apply(Map<String, Boolean> effective, Map<String, Permission> declared, String name,
                              boolean value, Set<String> seen) {
        if (!seen.add(name)) {
            return;
        }
        effective.put(name, value);
        Permission perm = declared.get(name);
        if (perm != null) {
            perm.getChildren().forEach((child, sameValue) -> apply(effective, declared, child, sameValue == value, seen));
        }
    }
}
