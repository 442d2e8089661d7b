// Stand-in for Paper's API (org.bukkit.plugin.ServicesManager): plug-ins offer and find service providers.
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServicesManager {

    <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin, @NotNull ServicePriority priority);

    void unregisterAll(@NotNull Plugin plugin);

    void unregister(@NotNull Class<?> service, @NotNull Object provider);

    /** The provider of the highest priority (the earliest registered among equals), or null. */
    <T> @Nullable T load(@NotNull Class<T> service);

    <T> @Nullable RegisteredServiceProvider<T> getRegistration(@NotNull Class<T> service);
}
