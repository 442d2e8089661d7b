/*
 * Compares this build's version with the text found at a configured URL: the URL is read from the
 * main config on the calling thread, the request runs as an asynchronous Bukkit task, and
 * VersionChecker decides whether the fetched version is newer. A blank or missing URL turns the
 * check off entirely.
 */
package io.syrefen.synclink.utils;

import io.syrefen.synclink.PluginConstants;
import io.syrefen.synclink.SyncLinkPlugin;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * Reads the newest released version, as plain text, from plugin.update-check-url off the main
 * thread and logs whether this build is outdated. A failure is only a warning.
 */
public class UpdateChecker {

    private final PluginLogger logger;

    public UpdateChecker(PluginLogger logger) {
        this.logger = logger;
    }

    public void checkForUpdates() {
        SyncLinkPlugin plugin = SyncLinkPlugin.getInstance();
        String url = plugin.getConfigManager().getMainConfig().getString("plugin.update-check-url", "");
        // An empty or whitespace-only URL means no request is made and nothing is logged.
        if (url == null || url.isBlank()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URLConnection connection = URI.create(url).toURL().openConnection();
                // Both timeouts are 5000 ms, so an unresponsive host ends the async task within
                // about ten seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                String latest;
                try (InputStream in = connection.getInputStream()) {
                    // The whole body is taken as the version; trimming drops a trailing newline,
                    // e.g. "1.2.0\n" becomes "1.2.0".
                    latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
                if (VersionChecker.isOutdated(PluginConstants.VERSION, latest)) {
                    logger.info("An update is available: SyncLink v" + latest + " (running v" + PluginConstants.VERSION
                            + "). Download: " + PluginConstants.GITHUB_URL);
                } else {
                    logger.info("SyncLink is up to date (v" + PluginConstants.VERSION + ").");
                }
            } catch (Exception e) {
                logger.warn("Could not check for updates: " + e.getMessage());
            }
        });
    }
}
