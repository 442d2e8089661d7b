/*
 * Defines a Bukkit event that carries a LinkedPlayer record and, optionally, the JDA Discord user.
 * It is immutable and not cancellable, and it uses the synchronous Event constructor. Listeners
 * must handle a null Discord user.
 */
package io.syrefen.synclink.api.events;

import io.syrefen.synclink.database.entity.LinkedPlayer;
import net.dv8tion.jda.api.entities.User;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerLinkEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final LinkedPlayer linkedPlayer;
    private final User discordUser;

    public PlayerLinkEvent(LinkedPlayer linkedPlayer) {
        // Delegates to the two-argument constructor with a null user, so getDiscordUser returns
        // null for events built this way.
        this(linkedPlayer, null);
    }

    public PlayerLinkEvent(LinkedPlayer linkedPlayer, @Nullable User discordUser) {
        this.linkedPlayer = linkedPlayer;
        this.discordUser = discordUser;
    }

    // --- Getters ---

    public LinkedPlayer getLinkedPlayer() {
        return linkedPlayer;
    }

    /**
     * Null whenever the single-argument constructor was used or the caller passed null.
     */
    @Nullable
    public User getDiscordUser() {
        return discordUser;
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
