/*
 * Defines an immutable, non-cancellable Bukkit event that carries a player UUID and a group name
 * as passed by its caller. It uses the synchronous Event constructor, so Bukkit expects it to be
 * fired on the main thread.
 */
package io.syrefen.synclink.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerGroupRemovedEvent extends Event {

    /**
     * A static list shared by every instance, returned by both handler accessors as Bukkit
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uuid;
    private final String groupName;

    public PlayerGroupRemovedEvent(UUID uuid, String groupName) {
        this.uuid = uuid;
        this.groupName = groupName;
    }

    // --- Getters ---

    public UUID getUuid() {
        return uuid;
    }

    public String getGroupName() {
        return groupName;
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
