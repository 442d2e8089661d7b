/*
 * Defines an immutable, non-cancellable Bukkit event that wraps a single SyncContext. It uses the
 * synchronous Event constructor, so Bukkit expects it to be fired on the main thread.
 */
package io.syrefen.synclink.api.events;

import io.syrefen.synclink.sync.SyncContext;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class RoleSyncStartEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final SyncContext context;

    public RoleSyncStartEvent(SyncContext context) {
        this.context = context;
    }

    // --- Getters ---

    public SyncContext getContext() {
        return context;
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
