// Stand-in for Paper's API (org.bukkit.event.player.PlayerQuitEvent): fired on the main thread while the player is still online.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerQuitEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Final here with no setter, whereas Paper lets listeners change the quit message.
     */
    private final Component quitMessage;

    public PlayerQuitEvent(@NotNull Player who, @Nullable Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public @Nullable Component quitMessage() {
        return quitMessage;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
