/*
 * Defines an immutable, non-cancellable Bukkit event that carries a player UUID together with an
 * old and a new group name. It uses the synchronous Event constructor, so Bukkit expects it to be
 * fired on the main thread.
 */
package io.syrefen.synclink.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PrimaryGroupChangedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uuid;
    private final String oldGroup;
    private final String newGroup;

    /**
     * The old and new names are stored as given; the event does not check that they differ or that
     * either is non-null.
     */
    public PrimaryGroupChangedEvent(UUID uuid, String oldGroup, String newGroup) {
        this.uuid = uuid;
        this.oldGroup = oldGroup;
        this.newGroup = newGroup;
    }

    // --- Getters ---

    public UUID getUuid() {
        return uuid;
    }

    public String getOldGroup() {
        return oldGroup;
    }

    public String getNewGroup() {
        return newGroup;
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
