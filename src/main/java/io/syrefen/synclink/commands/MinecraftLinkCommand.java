/*
 * Runs the in-game link flow for the sending player: after the player and permission checks it
 * looks up an existing link through LinkService, and only when none exists asks LinkService for a
 * new code. Both lookups finish asynchronously, so every reply is rendered through
 * LinkCodeFormatter and handed to send, which delivers it on the main server thread. A failed code
 * request is turned into either the Discord-unavailable message or the raw error text.
 */
package io.syrefen.synclink.commands;

import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.config.MessagesManager;
import io.syrefen.synclink.linking.LinkCodeFormatter;
import io.syrefen.synclink.linking.LinkService;
import io.syrefen.synclink.permissions.Permission;
import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.List;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the in-game link command: an already linked player sees the link, anyone else gets a
 * fresh verification code to enter in Discord. Non-player senders get a plain-text refusal.
 */
public class MinecraftLinkCommand implements CommandExecutor {

    private final SyncLinkPlugin plugin;
    private final LinkService linkService;
    private final MessagesManager messagesManager;

    public MinecraftLinkCommand(SyncLinkPlugin plugin, LinkService linkService, MessagesManager messagesManager) {
        this.plugin = plugin;
        this.linkService = linkService;
        this.messagesManager = messagesManager;
    }

    /**
     * Always returns true, including for refused senders, so Bukkit never prints the command's
     * usage line.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be executed by in-game players.");
            return true;
        }
        // When checkAndWarn returns false the command stops here; no lookup or code generation
        // starts.
        if (!plugin.getPermissionManager().checkAndWarn(player, Permission.LINK)) {
            return true;
        }

        LinkCodeFormatter formatter = linkService.getFormatter();
        linkService.getProfileByUuid(player.getUniqueId()).thenAccept(linked -> {
            if (linked.isPresent()) {
                send(player, formatter.formatAlreadyLinkedMessage(linked.get().discordUsername(), linked.get().discordId()));
                return;
            }
            // Reached only for unlinked players, so a linked player never gets a second code.
            linkService.generateCodeForPlayer(player).whenComplete((code, error) -> {
                if (error == null) {
                    send(player, formatter.formatCodeMessage(code.code(), linkService.getConfig().expirationMinutes()));
                    return;
                }
                // Depending on which stage failed, the error may arrive wrapped in a
                // CompletionException; unwrapping it makes the message check below see the real
                // cause, e.g.
                // CompletionException(IllegalStateException("DISCORD_BOT_UNAVAILABLE")) is matched
                // as the bot-unavailable case.
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                if ("DISCORD_BOT_UNAVAILABLE".equals(cause.getMessage())) {
                    send(player, formatter.formatDiscordUnavailableMessage());
                } else {
                    // Placeholder.unparsed keeps any angle brackets in the error text from being
                    // read as MiniMessage tags, and String.valueOf prints "null" when the cause
                    // has no message.
                    send(player, List.of(MiniMessageUtil.parse("<red><reason></red>", Placeholder.unparsed("reason", String.valueOf(cause.getMessage())))));
                }
            });
        });
        return true;
    }

    /**
     * Callbacks above run on whatever thread completed the future, so messages are queued with
     * runTask to reach the player on the main thread.
     */
    private void send(Player player, List<Component> lines) {
        Bukkit.getScheduler().runTask(plugin, () -> lines.forEach(player::sendMessage));
    }
}
