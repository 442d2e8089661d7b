package io.syrefen.synclink.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired once LuckPerms was found and hooked.
 */
public class LuckPermsReadyEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    // --- Mandatory Bukkit Event Boilerplate ---

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this static method up by reflection; without it listeners cannot register for
     * the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
