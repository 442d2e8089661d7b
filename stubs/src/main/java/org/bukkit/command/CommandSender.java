// Stand-in for Paper's API (org.bukkit.command.CommandSender): who runs a command; an Adventure audience as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.jetbrains.annotations.NotNull;

/** isOp, setOp and hasPermission are declared here (Bukkit spreads them over Permissible and ServerOperator). */
public interface CommandSender extends Audience {

    /** A legacy text message ({@code §} colour codes allowed). */
    void sendMessage(@NotNull String message);

    @NotNull String getName();

    boolean isOp();

    void setOp(boolean value);

    /**
     * True if set true for this sender (directly or as a child of a permission set); otherwise the
     * permission's plugin.yml default for this sender's op status; an undeclared permission only for ops.
     */
    boolean hasPermission(@NotNull String name);
}
