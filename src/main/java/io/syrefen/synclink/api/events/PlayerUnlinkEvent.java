package io.syrefen.synclink.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after the link between this Minecraft UUID and Discord ID was removed.
 */
public class PlayerUnlinkEvent extends Event {

    /**
     * Shared by all instances; returned both by getHandlers and by the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uuid;
    private final String discordId;

    /**
     * Both values are stored without a null check, so listeners can receive null.
     */
    public PlayerUnlinkEvent(UUID uuid, String discordId) {
        this.uuid = uuid;
        this.discordId = discordId;
    }

    // --- Getters ---

    public UUID getUuid() {
        return uuid;
    }

    public String getDiscordId() {
        return discordId;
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
