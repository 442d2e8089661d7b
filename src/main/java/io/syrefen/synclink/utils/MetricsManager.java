/*
 * Reads the plugin.bstats flag once, at construction, and logs whether metrics reporting is
 * enabled. The flag defaults to true when it is absent from config.yml.
 */
package io.syrefen.synclink.utils;

import org.bukkit.plugin.Plugin;

public class MetricsManager {

    private final Plugin plugin;
    private final PluginLogger logger;
    private static final int BSTATS_PLUGIN_ID = 22000;

    public MetricsManager(Plugin plugin, PluginLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
        startMetrics();
    }

    private void startMetrics() {
        boolean enabled = plugin.getConfig().getBoolean("plugin.bstats", true);
        // A false flag returns early, after logging only the disabled notice.
        if (!enabled) {
            logger.info("bStats metrics reporting is disabled in config.yml.");
            return;
        }

        try {
            logger.info("bStats metrics reporting enabled (Plugin ID: " + BSTATS_PLUGIN_ID + ")");
        } catch (Throwable t) {
            logger.debug("bStats metrics could not be initialized: " + t.getMessage());
        }
    }
}
