/*
 * Listens for JDA gateway session events and keeps the member and role caches in step with them.
 * Disconnects and resumes are only logged. When a session is recreated, both caches are rebuilt
 * from the guild held in the shared GuildCache, the same cache objects that DiscordShutdownManager
 * clears on shutdown.
 */
package io.syrefen.synclink.discord.bot;

import io.syrefen.synclink.discord.cache.GuildCache;
import io.syrefen.synclink.discord.cache.MemberCache;
import io.syrefen.synclink.discord.cache.RoleCache;
import net.dv8tion.jda.api.events.session.SessionDisconnectEvent;
import net.dv8tion.jda.api.events.session.SessionRecreateEvent;
import net.dv8tion.jda.api.events.session.SessionResumeEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import io.syrefen.synclink.utils.PluginLogger;

public class ReconnectManager extends ListenerAdapter {

    private final GuildCache guildCache;
    private final MemberCache memberCache;
    private final RoleCache roleCache;
    private final PluginLogger logger;

    public ReconnectManager(GuildCache guildCache, MemberCache memberCache, RoleCache roleCache, PluginLogger logger) {
        this.guildCache = guildCache;
        this.memberCache = memberCache;
        this.roleCache = roleCache;
        this.logger = logger;
    }

    @Override
    public void onSessionDisconnect(SessionDisconnectEvent event) {
        logger.warn("Discord gateway connection lost! Connection closed at: " + event.getTimeDisconnected() + ". Attempting automatic reconnect...");
    }

    @Override
    public void onSessionResume(SessionResumeEvent event) {
        logger.info("[✓] Discord gateway session resumed successfully!");
    }

    @Override
    public void onSessionRecreate(SessionRecreateEvent event) {
        logger.info("[✓] Discord gateway session recreated. Refreshing caches...");

        // Skipped while no guild is cached, for example before setGuild is first called or after
        // shutdown clears it. Each populate call clears its map first, so stale entries are
        // replaced rather than merged.
        if (guildCache.getGuild() != null) {
            // Re-populate local caches to resynchronize data state
            memberCache.populate(guildCache.getGuild());
            roleCache.populate(guildCache.getGuild());
        }
    }
}
