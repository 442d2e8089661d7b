/*
 * Defines a Bukkit event that carries a player, the link code produced for them and the code's
 * lifetime in minutes. All three values are fixed at construction and exposed only through
 * getters. The event is not cancellable and uses Bukkit's synchronous event constructor.
 */
package io.syrefen.synclink.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class LinkCodeGeneratedEvent extends Event {

    /**
     * Bukkit requires each event class to expose one static handler list through both getHandlers
     * and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String code;
    private final long expirationMinutes;

    /**
     * Values are stored exactly as given, with no null or range checks.
     */
    public LinkCodeGeneratedEvent(Player player, String code, long expirationMinutes) {
        this.player = player;
        this.code = code;
        this.expirationMinutes = expirationMinutes;
    }

    // --- Getters ---

    public Player getPlayer() {
        return player;
    }

    public String getCode() {
        return code;
    }

    public long getExpirationMinutes() {
        return expirationMinutes;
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
