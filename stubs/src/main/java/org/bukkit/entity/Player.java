// Stand-in for Paper's API (org.bukkit.entity.Player): an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public interface Player extends OfflinePlayer, CommandSender {

    @Override
    @NotNull String getName();
}
