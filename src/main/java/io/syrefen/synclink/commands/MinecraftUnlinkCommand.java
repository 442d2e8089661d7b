/*
 * Handles the in-game unlink command: it checks the UNLINK permission, asks LinkService to remove
 * the player's link, and then sends a framed chat report. The unlink runs as a future, and its
 * result is turned into chat lines inside a task scheduled on the server's main thread. A result
 * of false is reported as "Not Linked" and points the player to /link. Senders that are not
 * players get a single plain-text refusal.
 */
package io.syrefen.synclink.commands;

import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.config.MessagesManager;
import io.syrefen.synclink.linking.LinkService;
import io.syrefen.synclink.permissions.Permission;
import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MinecraftUnlinkCommand implements CommandExecutor {

    /**
     * Wraps the report at both its top and bottom, so the message reads as one framed block.
     */
    private static final String SEPARATOR = "<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>";

    private final SyncLinkPlugin plugin;
    private final LinkService linkService;
    private final MessagesManager messagesManager;

    public MinecraftUnlinkCommand(SyncLinkPlugin plugin, LinkService linkService, MessagesManager messagesManager) {
        this.plugin = plugin;
        this.linkService = linkService;
        this.messagesManager = messagesManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {
            // On a failed check the method still returns true, because returning false would make
            // Bukkit print the command's usage text.
            if (!plugin.getPermissionManager().checkAndWarn(player, Permission.UNLINK)) {
                return true;
            }

            // The boolean from the future decides which block is shown: true means a link was
            // removed, and false means there was nothing to remove.
            linkService.unlinkPlayer(player.getUniqueId()).thenAccept(success -> {
                // The callback may run on whatever thread finishes the future, so the chat output
                // is scheduled back onto the main server thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    List<Component> lines = new ArrayList<>();
                    lines.add(MiniMessageUtil.parse(SEPARATOR));
                    lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink • Account Unlinking</bold></gradient>"));
                    lines.add(Component.empty());

                    if (success) {
                        lines.add(MiniMessageUtil.parse("<green><bold>✅ Account Unlinked Successfully</bold></green>"));
                        lines.add(Component.empty());
                        lines.add(MiniMessageUtil.parse("<gray>Your Minecraft account is no longer connected to Discord.</gray>"));
                        lines.add(MiniMessageUtil.parse("<gray>Role synchronization has been deactivated for this account.</gray>"));
                    } else {
                        lines.add(MiniMessageUtil.parse("<yellow><bold>🟡 Not Linked</bold></yellow>"));
                        lines.add(Component.empty());
                        lines.add(MiniMessageUtil.parse("<gray>Your Minecraft account is not connected to any Discord account.</gray>"));
                        lines.add(MiniMessageUtil.parse("<gray>Use <yellow>/link</yellow> if you wish to generate a verification code.</gray>"));
                    }

                    lines.add(MiniMessageUtil.parse(SEPARATOR));

                    for (Component line : lines) {
                        player.sendMessage(line);
                    }
                });
            });
            // Returns before the unlink finishes; the player sees the report only once the
            // scheduled task runs.
            return true;
        } else {
            // Console and command-block senders have no UUID to unlink, so they get a plain string
            // and not the formatted report.
            sender.sendMessage("This command can only be executed by in-game players.");
            return true;
        }
    }
}
