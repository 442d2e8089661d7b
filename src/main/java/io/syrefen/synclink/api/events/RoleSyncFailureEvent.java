/*
 * Defines an immutable, non-cancellable Bukkit event that pairs a SyncContext with a free-text
 * reason string. It uses the synchronous Event constructor.
 */
package io.syrefen.synclink.api.events;

import io.syrefen.synclink.sync.SyncContext;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class RoleSyncFailureEvent extends Event {

    /**
     * A static list shared by every instance, returned by both handler accessors as Bukkit
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final SyncContext context;
    private final String reason;

    public RoleSyncFailureEvent(SyncContext context, String reason) {
        this.context = context;
        this.reason = reason;
    }

    // --- Getters ---

    public SyncContext getContext() {
        return context;
    }

    public String getReason() {
        return reason;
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
