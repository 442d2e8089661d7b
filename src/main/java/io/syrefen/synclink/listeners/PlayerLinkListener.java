/*
 * Listens for the plugin's link and unlink events and sends a one-line chat notice to the affected
 * player if they are online. The Discord name shown for a link prefers the live Discord user
 * carried by the event and falls back to the username stored with the link.
 */
package io.syrefen.synclink.listeners;

import io.syrefen.synclink.api.events.PlayerLinkEvent;
import io.syrefen.synclink.api.events.PlayerUnlinkEvent;
import io.syrefen.synclink.utils.MiniMessageUtil;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Tells a player who is online that their account was just linked or unlinked, however the change
 * was made (Discord command, admin command or API).
 */
public class PlayerLinkListener implements Listener {

    @EventHandler
    public void onPlayerLink(PlayerLinkEvent event) {
        Player player = Bukkit.getPlayer(event.getLinkedPlayer().uuid());
        // Bukkit.getPlayer returns null for offline players, so the change is applied without any
        // notice to them.
        if (player == null) return;
        // The event's Discord user can be null, in which case the stored username is shown.
        String discordName = event.getDiscordUser() != null ? event.getDiscordUser().getName() : event.getLinkedPlayer().discordUsername();
        // The name is inserted as an unparsed placeholder so brackets in a Discord name appear
        // literally instead of being read as tags.
        player.sendMessage(MiniMessageUtil.parse("<green><bold>✅ Account Linked</bold></green> <gray>Your Minecraft account is now linked to Discord user <white><user></white>.</gray>",
                Placeholder.unparsed("user", discordName)));
    }

    @EventHandler
    public void onPlayerUnlink(PlayerUnlinkEvent event) {
        Player player = Bukkit.getPlayer(event.getUuid());
        if (player == null) return;
        player.sendMessage(MiniMessageUtil.parse("<yellow><bold>🟡 Account Unlinked</bold></yellow> <gray>Your Minecraft account is no longer linked to Discord.</gray>"));
    }
}
