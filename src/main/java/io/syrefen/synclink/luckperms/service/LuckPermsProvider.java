package io.syrefen.synclink.luckperms.service;

import io.syrefen.synclink.utils.PluginLogger;

import java.util.Optional;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Obtains the LuckPerms API safely and checks for its existence.
 */
public class LuckPermsProvider {

    private final PluginLogger logger;

    public LuckPermsProvider(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Gets the LuckPerms API if available.
     * 
     * @return Optional containing LuckPerms API instance
     */
    public Optional<LuckPerms> getLuckPermsApi() {
        // Throwable is caught because a missing LuckPerms plugin can raise class-loading errors,
        // not only exceptions.
        try {
            RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            if (provider != null) {
                // The Bukkit service registration is tried first; if it is absent the static
                // accessor below is used, which throws when LuckPerms is not loaded.
                return Optional.of(provider.getProvider());
            }
            // Fallback to static provider
            return Optional.of(net.luckperms.api.LuckPermsProvider.get());
        } catch (Throwable t) {
            logger.warn("LuckPerms API is currently unavailable: " + t.getMessage());
            return Optional.empty();
        }
    }
}
