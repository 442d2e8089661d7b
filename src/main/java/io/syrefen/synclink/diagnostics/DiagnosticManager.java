/*
 * Builds a DiagnosticReport snapshot from JVM heap usage, system properties, the server version,
 * plugin configuration and the readiness of the Discord and LuckPerms integrations.
 */
package io.syrefen.synclink.diagnostics;

import io.syrefen.synclink.PluginConstants;
import io.syrefen.synclink.SyncLinkPlugin;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import org.bukkit.Bukkit;

public class DiagnosticManager {

    private final SyncLinkPlugin plugin;

    public DiagnosticManager(SyncLinkPlugin plugin) {
        this.plugin = plugin;
    }

    public DiagnosticReport generateReport() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Integer division truncates to whole mebibytes, so 1,572,864 bytes becomes 1. getMax()
        // returns -1 when the heap has no defined limit, which this division turns into 0.
        long usedMemory = memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024);
        long maxMemory = memoryBean.getHeapMemoryUsage().getMax() / (1024 * 1024);

        // A null manager counts as not ready; the Discord readiness check may also log a debug
        // line for each condition that fails.
        boolean discordReady = plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady();
        boolean lpAvailable = plugin.getLuckPermsManager() != null && plugin.getLuckPermsManager().isAvailable();

        String dbEngine = plugin.getConfigManager().getDatabaseConfig().type().name();
        int mappingsCount = plugin.getConfigManager().getRoleConfig().roleMappings().size();

        return new DiagnosticReport(
                System.currentTimeMillis(),
                PluginConstants.VERSION,
                Bukkit.getVersion(),
                System.getProperty("java.version"),
                System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")",
                dbEngine,
                discordReady,
                lpAvailable,
                mappingsCount,
                usedMemory,
                maxMemory
        );
    }
}
