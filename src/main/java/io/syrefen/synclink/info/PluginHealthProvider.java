/*
 * Gathers a status snapshot of the plugin's subsystems into a PluginHealth record. It is returned
 * as a future because the linked-account count comes from an asynchronous repository call. Every
 * other field is computed on the calling thread from the plugin's managers, each guarded against
 * null, so a partly started plugin still yields a report. The overall status is CRITICAL when the
 * database, Discord bot or guild is missing, WARNING when only LuckPerms is missing, and HEALTHY
 * otherwise. Role sync, link readiness and cache sizes do not affect it.
 */
package io.syrefen.synclink.info;

import io.syrefen.synclink.PluginConstants;
import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.database.DatabaseManager;
import io.syrefen.synclink.discord.DiscordManager;
import io.syrefen.synclink.luckperms.LuckPermsManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

public class PluginHealthProvider {

    public enum HealthStatus {
        /**
         * Each label pairs a colored circle with a word; CRITICAL is shown as "Offline".
         */
        HEALTHY("🟢 Healthy"),
        WARNING("🟡 Warning"),
        CRITICAL("🔴 Offline");

        private final String display;

        HealthStatus(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }

    /**
     * accountLinksCount is 0 when there are no links, when no repository exists and when counting
     * failed, so the value alone cannot tell these cases apart.
     */
    public record PluginHealth(
            HealthStatus overallStatus,
            String pluginVersion,
            String databaseType,
            boolean databaseConnected,
            boolean discordConnected,
            boolean guildConnected,
            long accountLinksCount,
            int cachedMembersCount,
            int cachedRolesCount,
            boolean luckPermsConnected,
            boolean roleSyncEnabled,
            boolean linkSystemReady,
            String lastReloadFormatted
    ) {}

    private final SyncLinkPlugin plugin;
    /**
     * DateTimeFormatter is immutable, so this shared static instance is safe from every thread.
     */
    private static final DateTimeFormatter RELOAD_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public PluginHealthProvider(SyncLinkPlugin plugin) {
        this.plugin = plugin;
    }

    public CompletableFuture<PluginHealth> getPluginHealth() {
        DatabaseManager dbManager = plugin.getDatabaseManager();
        DiscordManager dcManager = plugin.getDiscordManager();
        LuckPermsManager lpManager = plugin.getLuckPermsManager();

        // The configured database type name is reported only when both the database and config
        // managers exist; otherwise "SQLITE" is shown regardless of configuration.
        String dbType = (dbManager != null && plugin.getConfigManager() != null)
                ? plugin.getConfigManager().getDatabaseConfig().type().name()
                : "SQLITE";

        // The database counts as connected only when a connection provider exists and reports that
        // it is not closed.
        boolean dbConnected = dbManager != null && dbManager.getConnectionProvider() != null && !dbManager.getConnectionProvider().isClosed();
        boolean dcConnected = dcManager != null && dcManager.isReady();
        boolean guildConnected = dcManager != null && dcManager.getGuildCache() != null && dcManager.getGuildCache().getGuild() != null;
        boolean lpConnected = lpManager != null && lpManager.isAvailable();

        // Cache sizes are reported as 0 unless the bot is ready, even if a cache holds entries.
        int cachedMembers = (dcConnected && dcManager.getMemberCache() != null) ? dcManager.getMemberCache().size() : 0;
        int cachedRoles = (dcConnected && dcManager.getRoleCache() != null) ? dcManager.getRoleCache().size() : 0;

        // Role sync counts as enabled for any sync.mode other than "DISABLED" in any letter case,
        // including when the key is absent, since the default is "BOTH". With no config manager it
        // is false.
        boolean roleSyncEnabled = plugin.getConfigManager() != null && !"DISABLED".equalsIgnoreCase(plugin.getConfigManager().getMainConfig().getString("sync.mode", "BOTH"));
        // Requires both a link manager and a live database connection.
        boolean linkSystemReady = plugin.getLinkManager() != null && dbConnected;

        long lastReloadTime = plugin.getLastReloadTime();
        // A non-positive reload time, such as 0, shows "Never". Otherwise the time is formatted in
        // the server's default time zone as year-month-day and 24-hour time.
        String lastReloadFormatted = lastReloadTime <= 0 ? "Never" : RELOAD_DATE_FORMAT.format(Instant.ofEpochMilli(lastReloadTime));

        HealthStatus status;
        // Example: the database is up and the bot is ready but no guild is cached, which gives
        // CRITICAL even when LuckPerms is available.
        if (!dbConnected || !dcConnected || !guildConnected) {
            status = HealthStatus.CRITICAL;
        } else if (!lpConnected) {
            status = HealthStatus.WARNING;
        } else {
            status = HealthStatus.HEALTHY;
        }

        // Without a repository, the future is returned already complete with a link count of 0.
        if (dbManager == null || dbManager.getRepositoryManager() == null || dbManager.getRepositoryManager().getLinkedPlayerRepository() == null) {
            return CompletableFuture.completedFuture(new PluginHealth(
                    status, PluginConstants.VERSION, dbType, dbConnected, dcConnected, guildConnected,
                    0, cachedMembers, cachedRoles, lpConnected, roleSyncEnabled, linkSystemReady,
                    lastReloadFormatted
            ));
        }

        // Only the size of the list returned by findAll is kept. If the lookup fails,
        // exceptionally substitutes a report with a count of 0, so a failed count still completes
        // the future normally.
        return dbManager.getRepositoryManager().getLinkedPlayerRepository().findAll()
                .thenApply(list -> new PluginHealth(
                        status, PluginConstants.VERSION, dbType, dbConnected, dcConnected, guildConnected,
                        list.size(), cachedMembers, cachedRoles, lpConnected, roleSyncEnabled, linkSystemReady,
                        lastReloadFormatted
                ))
                .exceptionally(ex -> new PluginHealth(
                        status, PluginConstants.VERSION, dbType, dbConnected, dcConnected, guildConnected,
                        0, cachedMembers, cachedRoles, lpConnected, roleSyncEnabled, linkSystemReady,
                        lastReloadFormatted
                ));
    }
}
