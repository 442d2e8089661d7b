// Stand-in for Paper's API (org.bukkit.event.player.PlayerJoinEvent): fired on the main thread when a player joins.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerJoinEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Final here with no setter, whereas Paper lets listeners change the join message.
     */
    private final Component joinMessage;

    public PlayerJoinEvent(@NotNull Player playerJoined, @Nullable Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public @Nullable Component joinMessage() {
        return joinMessage;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
