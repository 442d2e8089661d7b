// Stand-in for Paper's API (org.bukkit.plugin.Plugin): the members SyncLink calls on a plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Plugin {

    /** {@code plugins/<name>/}; not created until something is saved into it. */
    @NotNull File getDataFolder();

    @NotNull PluginDescriptionFile getDescription();

    default @NotNull PluginMeta getPluginMeta() {
        return getDescription();
    }

    @NotNull FileConfiguration getConfig();

    @Nullable InputStream getResource(@NotNull String filename);

    void saveConfig();

    void saveDefaultConfig();

    void saveResource(@NotNull String resourcePath, boolean replace);

    void reloadConfig();

    @NotNull Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();

    @NotNull Logger getLogger();

    @NotNull String getName();
}
