// Stand-in for Paper's API (org.bukkit.command.Command).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Command {

    private final String name;
    private String description;
    private String usageMessage;
    private String permission;

    protected Command(@NotNull String name) {
        this.name = name;
        this.description = "";
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args);

    /** By default the online players whose name starts with the last argument, sorted. */
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length == 0) {
            return names;
        }
        String last = args[args.length - 1];
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().regionMatches(true, 0, last, 0, last.length())) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** True if no permission is set, or the sender has one of the ";"-separated permissions. */
    public boolean testPermissionSilent(@NotNull CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /** As testPermissionSilent, telling the sender when it fails. */
    public boolean testPermission(@NotNull CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        // This is always fixed text, where Paper sends the command's own permission message if one
        // is set, or else the server's configured one.
        target.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is a mistake.", NamedTextColor.RED));
        return false;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @NotNull Command setDescription(@NotNull String description) {
        // Bukkit turns a null description into an empty string; this stores null as given.
        this.description = description;
        return this;
    }

    public @NotNull String getUsage() {
        return usageMessage;
    }

    public @NotNull Command setUsage(@NotNull String usage) {
        this.usageMessage = usage;
        return this;
    }

    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }
}
