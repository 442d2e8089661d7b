// Stand-in for Paper's API (org.bukkit.scheduler.BukkitTask): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    /** No further runs; a run already in progress finishes. */
    void cancel();
}
