/*
 * Logs the bot joining and leaving guilds, and empties the guild cache when the guild being left
 * is the one the cache holds. Joining a guild changes no state.
 */
package io.syrefen.synclink.discord.listeners;

import io.syrefen.synclink.discord.cache.GuildCache;
import net.dv8tion.jda.api.events.guild.GuildJoinEvent;
import net.dv8tion.jda.api.events.guild.GuildLeaveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import io.syrefen.synclink.utils.PluginLogger;

public class GuildEventListener extends ListenerAdapter {

    private final GuildCache guildCache;
    private final PluginLogger logger;

    public GuildEventListener(GuildCache guildCache, PluginLogger logger) {
        this.guildCache = guildCache;
        this.logger = logger;
    }

    @Override
    public void onGuildJoin(GuildJoinEvent event) {
        logger.info("Bot joined new Discord Guild: " + event.getGuild().getName() + " (" + event.getGuild().getId() + ")");
    }

    @Override
    public void onGuildLeave(GuildLeaveEvent event) {
        logger.info("Bot left Discord Guild: " + event.getGuild().getName());
        // The ID comparison keeps the cache intact when the bot leaves some other guild. The null
        // check covers a cache that was never filled or was already cleared.
        if (guildCache.getGuild() != null && guildCache.getGuild().getId().equals(event.getGuild().getId())) {
            guildCache.clear();
        }
    }
}
