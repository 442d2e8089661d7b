/*
 * Detects whether the LuckPerms plugin is installed and enabled on the server, logs the outcome
 * and announces it to listeners through LuckPermsReadyEvent or LuckPermsUnavailableEvent.
 */
package io.syrefen.synclink.luckperms;

import io.syrefen.synclink.api.events.LuckPermsReadyEvent;
import io.syrefen.synclink.api.events.LuckPermsUnavailableEvent;
import io.syrefen.synclink.utils.EventUtil;
import io.syrefen.synclink.utils.PluginLogger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class LuckPermsHook {

    private final PluginLogger logger;

    public LuckPermsHook(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Checks if LuckPerms plugin is loaded and enabled, and logs info/warnings.
     *
     * @return true if LuckPerms is detected and enabled, false otherwise.
     */
    public boolean checkHook() {
        // The plugin is looked up by name; a null result means it is not installed, and an
        // installed but disabled plugin takes the same failure path.
        Plugin lpPlugin = Bukkit.getPluginManager().getPlugin("LuckPerms");
        if (lpPlugin != null && lpPlugin.isEnabled()) {
            logger.info("LuckPerms detected (Version: " + lpPlugin.getPluginMeta().getVersion() + ")");
            EventUtil.callEvent(new LuckPermsReadyEvent());
            return true;
        }

        logger.warn("-------------------------------------------------");
        logger.warn(" [!] LuckPerms plugin dependency was NOT found!");
        logger.warn(" Role synchronization features will remain idle.");
        logger.warn("-------------------------------------------------");
        
        // An event fires on both paths, so listeners learn the outcome whether or not the
        // dependency is present.
        EventUtil.callEvent(new LuckPermsUnavailableEvent());
        return false;
    }
}
