/*
 * Builds a point-in-time health snapshot by running five checks in a fixed order: database,
 * Discord bot, LuckPerms hook, JVM heap and Discord role permission. Each check appends one
 * CheckItem, and the outcomes are folded into a single overall status. That status only moves
 * upward. A WARNING lifts HEALTHY to WARNING, and CRITICAL, which only the database check sets, is
 * never lowered by later checks. The permission check runs only when the bot check passed, so a
 * report holds four or five items.
 */
package io.syrefen.synclink.health;

import io.syrefen.synclink.SyncLinkPlugin;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import io.syrefen.synclink.utils.PluginLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.List;

public class HealthCheckManager {
    private final SyncLinkPlugin plugin;
    private final PluginLogger logger;

    public HealthCheckManager(SyncLinkPlugin plugin, PluginLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    /**
     * Reads the plugin's managers directly, without waiting on any future, and stamps the report
     * with the wall-clock time taken after all checks have run.
     */
    public HealthReport performHealthCheck() {
        List<HealthReport.CheckItem> items = new ArrayList<>();
        HealthReport.Status overall = HealthReport.Status.HEALTHY;

        // 1. Database Check
        boolean dbOk = plugin.getDatabaseManager() != null;
        // The database item reflects only that the manager object exists; no connection is opened
        // or tested here.
        if (dbOk) {
            items.add(new HealthReport.CheckItem("Database Engine", HealthReport.Status.HEALTHY, "Connection pool active."));
        } else {
            items.add(new HealthReport.CheckItem("Database Engine", HealthReport.Status.CRITICAL, "Database manager is null or disconnected."));
            overall = HealthReport.Status.CRITICAL;
        }

        // 2. Discord Status
        boolean jdaOk = plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady();
        if (jdaOk) {
            // Reached only when jdaOk held, so the manager is known to be non-null and ready
            // before its JDA and self user are read.
            String botTag = plugin.getDiscordManager().getJda().getSelfUser().getAsTag();
            items.add(new HealthReport.CheckItem("Discord Bot", HealthReport.Status.HEALTHY, "Connected as " + botTag));
        } else {
            items.add(new HealthReport.CheckItem("Discord Bot", HealthReport.Status.WARNING, "Discord bot is offline or unconfigured."));
            // Every non-database failure uses this guard so that a CRITICAL from the database
            // check survives; for example, a missing database plus an offline bot still ends
            // CRITICAL.
            if (overall != HealthReport.Status.CRITICAL) overall = HealthReport.Status.WARNING;
        }

        // 3. LuckPerms Hook Check
        boolean lpOk = plugin.getLuckPermsManager() != null && plugin.getLuckPermsManager().isAvailable();
        if (lpOk) {
            items.add(new HealthReport.CheckItem("LuckPerms Hook", HealthReport.Status.HEALTHY, "LuckPerms 5.4+ API active."));
        } else {
            items.add(new HealthReport.CheckItem("LuckPerms Hook", HealthReport.Status.WARNING, "LuckPerms is unavailable. Sync features idle."));
            if (overall != HealthReport.Status.CRITICAL) overall = HealthReport.Status.WARNING;
        }

        // 4. Memory Check
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Heap figures are converted from bytes to whole megabytes by integer division, so values
        // under 1 MB truncate to 0.
        long usedMemory = memoryBean.getHeapMemoryUsage().getUsed() / (1024 * 1024);
        long maxMemory = memoryBean.getHeapMemoryUsage().getMax() / (1024 * 1024);
        
        // If the heap reports no defined maximum (getMax() is -1), maxMemory becomes 0 after
        // division; the ratio is then taken as 0, so it never exceeds 0.90.
        double usageRatio = maxMemory > 0 ? (double) usedMemory / maxMemory : 0;
        // Example: 1900 MB used of 2048 MB gives a ratio of about 0.928, which is above 0.90, so
        // the item is a WARNING ending "(92%)". The percentage is truncated by the int cast, not
        // rounded.
        if (usageRatio > 0.90) {
            items.add(new HealthReport.CheckItem("JVM Memory", HealthReport.Status.WARNING, "Memory usage is critical: " + usedMemory + "MB / " + maxMemory + "MB (" + (int)(usageRatio * 100) + "%)"));
            if (overall != HealthReport.Status.CRITICAL) overall = HealthReport.Status.WARNING;
        } else {
            items.add(new HealthReport.CheckItem("JVM Memory", HealthReport.Status.HEALTHY, usedMemory + "MB / " + maxMemory + "MB used"));
        }

        // 5. Discord Role Permissions Check
        if (jdaOk) {
            Guild guild = plugin.getDiscordManager().getGuildCache().getGuild();
            // A null guild is treated the same as a missing permission and yields a WARNING.
            if (guild != null && guild.getSelfMember().hasPermission(Permission.MANAGE_ROLES)) {
                items.add(new HealthReport.CheckItem("Discord Permissions", HealthReport.Status.HEALTHY, "MANAGE_ROLES granted."));
            } else {
                items.add(new HealthReport.CheckItem("Discord Permissions", HealthReport.Status.WARNING, "Missing MANAGE_ROLES permission."));
                if (overall != HealthReport.Status.CRITICAL) overall = HealthReport.Status.WARNING;
            }
        }

        return new HealthReport(overall, System.currentTimeMillis(), items);
    }
}
