// Stand-in for Paper's API (org.bukkit.Server): what SyncLink asks the server for.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Server {

    @NotNull String getVersion();

    @NotNull Collection<? extends Player> getOnlinePlayers();

    /** Exact name (ignoring case) first, else the online player whose name starts with it and is closest in length. */
    @Nullable Player getPlayer(@NotNull String name);

    @Nullable Player getPlayerExact(@NotNull String name);

    @Nullable Player getPlayer(@NotNull UUID id);

    @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id);

    /** Every player this server has seen. */
    @NotNull OfflinePlayer[] getOfflinePlayers();

    /** False: the stand-in is an offline-mode server (UUIDs derived from names). */
    boolean getOnlineMode();

    @NotNull PluginManager getPluginManager();

    @NotNull BukkitScheduler getScheduler();

    @NotNull ServicesManager getServicesManager();

    @Nullable PluginCommand getPluginCommand(@NotNull String name);

    /** Runs a command line (no leading slash) on the main thread; false if there is no such command. */
    boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine);

    @NotNull Logger getLogger();

    boolean isPrimaryThread();
}
