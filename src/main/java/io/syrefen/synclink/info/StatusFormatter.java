/*
 * Turns a PluginHealth snapshot into chat lines for a status display, framed top and bottom by the
 * shared separator. For each component, a boolean flag picks a green or red MiniMessage fragment.
 * The fragment goes in through a parsed placeholder so its color tags take effect. The overall
 * status enum is turned into text by formatOverallHealth.
 */
package io.syrefen.synclink.info;

import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

public class StatusFormatter {
    /**
     * Holds MiniMessage source rather than a Component, so each use parses it again into a new
     * separator line.
     */
    private static final String SEPARATOR = "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>";

    public List<Component> formatStatus(PluginHealthProvider.PluginHealth health) {
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink Status</bold></gradient>"));
        lines.add(Component.empty());

        // When connected, the database type is placed inside the green fragment, in parentheses
        // after "Connected".
        lines.add(MiniMessageUtil.parse("<gray>• Database:</gray> <db_status>", Placeholder.parsed("db_status", health.databaseConnected()
                ? "<green>🟢 Connected (" + health.databaseType() + ")</green>" : "<red>🔴 Disconnected</red>")));

        lines.add(MiniMessageUtil.parse("<gray>• Discord Bot:</gray> <discord_status>", Placeholder.parsed("discord_status", health.discordConnected()
                ? "<green>🟢 Connected</green>" : "<red>🔴 Disconnected</red>")));

        lines.add(MiniMessageUtil.parse("<gray>• Guild Connection:</gray> <guild_status>", Placeholder.parsed("guild_status", health.guildConnected()
                ? "<green>🟢 Connected</green>" : "<red>🔴 Disconnected</red>")));

        lines.add(MiniMessageUtil.parse("<gray>• Synchronization:</gray> <sync_status>", Placeholder.parsed("sync_status", health.roleSyncEnabled()
                ? "<green>🟢 Active</green>" : "<red>🔴 Disabled</red>")));

        // Role Mapping always shows Active. No PluginHealth field decides this line.
        lines.add(MiniMessageUtil.parse("<gray>• Role Mapping:</gray> <green>🟢 Active</green>"));

        // String.valueOf turns the numeric link count into text, since placeholders take strings.
        lines.add(MiniMessageUtil.parse("<gray>• Linked Accounts:</gray> <yellow><count></yellow>", Placeholder.parsed("count", String.valueOf(health.accountLinksCount()))));

        lines.add(MiniMessageUtil.parse("<gray>• Health Status:</gray> <health_status>", Placeholder.parsed("health_status", formatOverallHealth(health.overallStatus()))));

        lines.add(MiniMessageUtil.parse(SEPARATOR));
        return lines;
    }

    /**
     * A switch expression with no default. A new HealthStatus constant would need its own case
     * here to compile, and a null status throws NullPointerException.
     */
    private String formatOverallHealth(PluginHealthProvider.HealthStatus status) {
        return switch (status) {
            case HEALTHY -> "<green>🟢 Healthy</green>";
            case WARNING -> "<yellow>🟡 Warning</yellow>";
            // CRITICAL is labelled "Offline" and not "Critical".
            case CRITICAL -> "<red>🔴 Offline</red>";
        };
    }
}
