package io.syrefen.synclink.discord.bot;

import io.syrefen.synclink.discord.cache.GuildCache;
import io.syrefen.synclink.discord.cache.MemberCache;
import io.syrefen.synclink.discord.cache.RoleCache;
import net.dv8tion.jda.api.JDA;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.concurrent.TimeUnit;

/**
 * Tears down the Discord side of the plugin. The caches are emptied before JDA stops, so later
 * lookups find nothing rather than data from a closed connection.
 */
public class DiscordShutdownManager {

    private final GuildCache guildCache;
    private final MemberCache memberCache;
    private final RoleCache roleCache;
    private final PluginLogger logger;

    public DiscordShutdownManager(GuildCache guildCache, MemberCache memberCache, RoleCache roleCache, PluginLogger logger) {
        this.guildCache = guildCache;
        this.memberCache = memberCache;
        this.roleCache = roleCache;
        this.logger = logger;
    }

    /**
     * Clears caches and shuts down the JDA instance, forcing an immediate
     * shutdown if the graceful one does not finish in time.
     * 
     * @param jda active JDA connection instance
     */
    public void shutdown(JDA jda) {
        logger.info("Initiating clean shutdown of Discord JDA bot...");

        // Clear local caches
        guildCache.clear();
        memberCache.clear();
        roleCache.clear();

        // A null jda still leaves the caches cleared, so this can be called even when login never
        // produced a connection.
        if (jda != null) {
            try {
                jda.shutdown();
                // Await up to 5 seconds for graceful connection and socket closure
                if (!jda.awaitShutdown(5L, TimeUnit.SECONDS)) {
                    logger.warn("JDA did not shut down within 5 seconds; forcing immediate shutdown...");
                    // The graceful shutdown has had its 5 second window; this drops the remaining
                    // requests and closes the socket at once.
                    jda.shutdownNow();
                }
                // This is logged after a forced shutdown as well, not only after a graceful one.
                logger.info("Discord JDA bot shut down successfully.");
            } catch (InterruptedException e) {
                // Interrupted while waiting: force the stop so the connection is not left
                // half-closed, then restore the interrupt flag so callers still see it. The
                // success message is not logged on this path.
                jda.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
