/*
 * Defines an immutable Bukkit event that bundles one synchronisation record: a player UUID, a
 * Discord ID, a Minecraft rank name, a Discord role ID, a SyncDirection and a boolean flag. The
 * event stores these values and does not interpret them. It is not cancellable and uses the
 * synchronous Event constructor, so Bukkit expects it to be fired on the main thread.
 */
package io.syrefen.synclink.api.events;

import io.syrefen.synclink.sync.SyncDirection;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerRoleSynchronizedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uuid;
    private final String discordId;
    private final String minecraftRank;
    private final String discordRoleId;
    private final SyncDirection direction;
    /**
     * A caller-supplied flag that the event only stores and returns through isAdded.
     */
    private final boolean added;

    /**
     * All six values are kept exactly as passed, without null checks.
     */
    public PlayerRoleSynchronizedEvent(UUID uuid, String discordId, String minecraftRank,
                                       String discordRoleId, SyncDirection direction, boolean added) {
        this.uuid = uuid;
        this.discordId = discordId;
        this.minecraftRank = minecraftRank;
        this.discordRoleId = discordRoleId;
        this.direction = direction;
        this.added = added;
    }

    // --- Getters ---

    public UUID getUuid() {
        return uuid;
    }

    public String getDiscordId() {
        return discordId;
    }

    public String getMinecraftRank() {
        return minecraftRank;
    }

    public String getDiscordRoleId() {
        return discordRoleId;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public boolean isAdded() {
        return added;
    }

    // --- Mandatory Bukkit Event Boilerplate ---

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
