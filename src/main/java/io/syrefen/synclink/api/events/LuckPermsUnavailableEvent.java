package io.syrefen.synclink.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when LuckPerms is absent or could not be hooked.
 */
public class LuckPermsUnavailableEvent extends Event {

    /**
     * One handler list per event class, shared by every instance, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    // --- Mandatory Bukkit Event Boilerplate ---

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
