/*
 * Defines an immutable, non-cancellable Bukkit event that pairs a SyncContext with its SyncResult.
 * It uses the synchronous Event constructor, so Bukkit expects it to be fired on the main thread.
 */
package io.syrefen.synclink.api.events;

import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.SyncResult;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class RoleSyncSuccessEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final SyncContext context;
    private final SyncResult result;

    /**
     * Both references are stored as passed, with no null checks.
     */
    public RoleSyncSuccessEvent(SyncContext context, SyncResult result) {
        this.context = context;
        this.result = result;
    }

    // --- Getters ---

    public SyncContext getContext() {
        return context;
    }

    public SyncResult getResult() {
        return result;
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
