// Stand-in for a Paper player (org.bukkit.entity.Player): prints what it is sent as "[to <name>] <text>" and keeps it.
package io.syrefen.synclink.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** One object per name for the whole run; it is online between join and quit. Messages sent while offline are lost. */
public final class StubPlayer extends StubSender implements Player {

    private final UUID uuid;
    private final List<String> received = new ArrayList<>();
    private volatile boolean online;

    StubPlayer(StubServer server, String name) {
        super(server, name, false);
        this.uuid = offlineUuid(name);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void receive(String plainText) {
        if (!online) {
            return;
        }
        synchronized (received) {
            received.add(plainText);
        }
        server.print("[to " + getName() + "] " + plainText, false);
    }

    /** The plain text of every message this player received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    @Override
    public @NotNull UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "StubPlayer{name=" + getName() + "}";
    }
}
