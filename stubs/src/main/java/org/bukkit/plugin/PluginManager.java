// Stand-in for Paper's API (org.bukkit.plugin.PluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PluginManager {

    /** Registers every {@code @EventHandler} method of the listener; the plug-in must be enabled. */
    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);

    /**
     * Runs the event's handlers by priority. A synchronous event may only be called on the main thread
     * and an asynchronous one only off it, otherwise IllegalStateException.
     */
    void callEvent(@NotNull Event event) throws IllegalStateException;

    /** By name, ignoring case; null if no such plug-in is loaded. */
    @Nullable Plugin getPlugin(@NotNull String name);

    @NotNull Plugin[] getPlugins();

    boolean isPluginEnabled(@NotNull String name);

    void enablePlugin(@NotNull Plugin plugin);

    void disablePlugin(@NotNull Plugin plugin);
}
