package io.syrefen.synclink.permissions;

import io.syrefen.synclink.config.MessagesManager;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Centralizes Bukkit native permission checks, supporting superuser
 * bypasses for Operators and console command senders.
 */
public class PermissionManager {

    private final MessagesManager messagesManager;

    public PermissionManager(MessagesManager messagesManager) {
        this.messagesManager = messagesManager;
    }

    /**
     * Checks if a command sender has a specific permission.
     *
     * @param sender     the command sender
     * @param permission the permission node to check
     * @return true if permitted, false otherwise
     */
    public boolean has(CommandSender sender, Permission permission) {
        // A null sender is denied, so checkAndWarn never reaches sendMessage with a null sender.
        if (sender == null) return false;

        // Console is always authorized
        if (sender instanceof ConsoleCommandSender) {
            return true;
        }

        // Server Operators (OP) are automatically authorized
        if (sender.isOp()) {
            return true;
        }

        // Admin node (synclink.admin) and role wildcard node (synclink.role.*) bypass individual permissions
        if (sender.hasPermission(Permission.ADMIN.getNode()) || sender.hasPermission(Permission.ROLE_ADMIN.getNode())) {
            return true;
        }

        return sender.hasPermission(permission.getNode());
    }

    /**
     * Checks permission and automatically warns the sender with formatted messages
     * if they lack it.
     *
     * @param sender     the command sender
     * @param permission the permission node to check
     * @return true if permitted, false if permission is denied
     */
    public boolean checkAndWarn(CommandSender sender, Permission permission) {
        if (has(sender, permission)) {
            return true;
        }

        // With no MessagesManager a hard-coded legacy-coloured string is sent; otherwise the
        // "player.no-permission" message gets the node as its "permission" placeholder.
        if (messagesManager != null) {
            sender.sendMessage(messagesManager.getPrefixedComponent("player.no-permission",
                    Map.of("permission", permission.getNode())));
        } else {
            sender.sendMessage("§c❌ You do not have permission to execute this command. (" + permission.getNode() + ")");
        }
        return false;
    }
}
