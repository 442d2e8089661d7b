package io.syrefen.synclink.utils;

import io.syrefen.synclink.SyncLinkPlugin;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/**
 * Fires the plugin's synchronous Bukkit events. Many are raised on database, JDA and worker
 * threads, so a call made off the main thread is handed to the main thread.
 */
public final class EventUtil {

    private EventUtil() {
    }

    public static void callEvent(Event event) {
        // On the main thread the event fires inline, so listeners run before this returns.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(event);
            return;
        }
        SyncLinkPlugin plugin = SyncLinkPlugin.getInstance();
        // After the plugin is disabled no task can be scheduled, so the event is dropped.
        if (plugin != null && plugin.isEnabled()) {
            // Off the main thread this returns at once, and listeners run on a later tick.
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(event));
        }
    }
}
