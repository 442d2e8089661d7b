// Stand-in for Paper's API (org.bukkit.plugin.RegisteredServiceProvider).
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;

/**
 * Not Comparable here, unlike Bukkit's class, which orders providers by priority.
 */
public class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    public RegisteredServiceProvider(@NotNull Class<T> service, @NotNull T provider, @NotNull ServicePriority priority,
                                     @NotNull Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public @NotNull Class<T> getService() {
        return service;
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull T getProvider() {
        return provider;
    }

    public @NotNull ServicePriority getPriority() {
        return priority;
    }
}
