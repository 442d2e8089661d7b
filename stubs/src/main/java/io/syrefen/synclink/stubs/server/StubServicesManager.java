// Stand-in for Paper's services manager (host side of org.bukkit.plugin.ServicesManager).
package io.syrefen.synclink.stubs.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StubServicesManager implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin,
                             @NotNull ServicePriority priority) {
        // Unlike Paper's services manager, this fires no ServiceRegisterEvent.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(@NotNull Plugin plugin) {
        // Neither this nor unregister fires the ServiceUnregisterEvent that Paper sends for each
        // removed registration.
        providers.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public void unregister(@NotNull Class<?> service, @NotNull Object provider) {
        providers.removeIf(registration -> registration.getService() == service && registration.getProvider() == provider);
    }

    @Override
    public <T> @Nullable T load(@NotNull Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(@NotNull Class<T> service) {
        // Highest priority wins; among equals the first registered.
        return (RegisteredServiceProvider<T>) providers.stream()
                .filter(registration -> registration.getService() == service)
                .reduce((best, next) -> next.getPriority().compareTo(best.getPriority()) > 0 ? next : best)
                .orElse(null);
    }
}
