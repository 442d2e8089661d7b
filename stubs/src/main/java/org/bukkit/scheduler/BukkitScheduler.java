// Stand-in for Paper's API (org.bukkit.scheduler.BukkitScheduler): delays and periods are in ticks (20 a second).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Sync tasks run on the main thread, async ones on a thread pool; both are due by the main thread's tick
 * count. A delay of 0 means the next tick. Registering for a disabled plug-in throws IllegalPluginAccessException.
 */
public interface BukkitScheduler {

    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task);

    @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task);

    @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay);

    @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    @NotNull BukkitTask runTaskTimerAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    /** Cancels every task the plug-in scheduled (the server does this when it is disabled). */
    void cancelTasks(@NotNull Plugin plugin);
}
