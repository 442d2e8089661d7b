/*
 * Holds the one guild the bot works with in an AtomicReference, so a guild set on one thread is
 * seen by readers on others. A null value means no guild: isLoaded then reports false, and clear
 * restores that state.
 */
package io.syrefen.synclink.discord.cache;

import net.dv8tion.jda.api.entities.Guild;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.concurrent.atomic.AtomicReference;

public class GuildCache {

    private final PluginLogger logger;
    private final AtomicReference<Guild> cachedGuild = new AtomicReference<>();

    public GuildCache(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Assigns active guild object to the cache.
     * @param guild JDA Guild object
     */
    public void setGuild(Guild guild) {
        this.cachedGuild.set(guild);
        // Null can be stored to unset the guild, but only a real guild is logged.
        if (guild != null) {
            logger.info("Cached Discord Guild: " + guild.getName() + " (ID: " + guild.getId() + ")");
        }
    }

    public Guild getGuild() {
        return cachedGuild.get();
    }

    public boolean isLoaded() {
        return cachedGuild.get() != null;
    }

    public void clear() {
        cachedGuild.set(null);
    }
}
