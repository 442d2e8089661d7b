/*
 * Supplies fixed descriptive metadata for the plugin. The version comes from
 * PluginConstants.VERSION and every other field is a literal, and each call builds a new
 * PluginInfo record.
 */
package io.syrefen.synclink.info;

import io.syrefen.synclink.PluginConstants;

public class PluginInfoProvider {
    public record PluginInfo(
            String name,
            String version,
            String description,
            String developer,
            String githubUrl,
            String supportDiscord
    ) {}

    public PluginInfo getPluginInfo() {
        return new PluginInfo(
                "SyncLink",
                PluginConstants.VERSION,
                "Secure Minecraft ↔ Discord account linking with automatic role synchronization.",
                "Acme Works",
                "https://git.example/acme/SyncLink",
                "https://chat.example/invite/acme"
        );
    }
}
