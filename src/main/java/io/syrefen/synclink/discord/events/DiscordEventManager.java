/*
 * Wires the shared guild, member and role caches and the slash command handler into a JDA builder
 * as event listeners. The constructor only stores these collaborators; registerListeners creates
 * one listener per concern, hands each its cache and the shared logger, and adds them with the
 * slash command manager itself to the builder. Listeners are attached to the builder, so this call
 * must come before the builder produces its JDA instance for them to receive events.
 */
package io.syrefen.synclink.discord.events;

import io.syrefen.synclink.discord.cache.GuildCache;
import io.syrefen.synclink.discord.cache.MemberCache;
import io.syrefen.synclink.discord.cache.RoleCache;
import io.syrefen.synclink.discord.commands.SlashCommandManager;
import io.syrefen.synclink.discord.listeners.BotLifecycleListener;
import io.syrefen.synclink.discord.listeners.GuildEventListener;
import io.syrefen.synclink.discord.listeners.MemberEventListener;
import io.syrefen.synclink.discord.listeners.RoleEventListener;
import net.dv8tion.jda.api.JDABuilder;
import io.syrefen.synclink.utils.PluginLogger;

public class DiscordEventManager {

    private final GuildCache guildCache;
    private final MemberCache memberCache;
    private final RoleCache roleCache;
    private final SlashCommandManager slashCommandManager;
    private final PluginLogger logger;

    public DiscordEventManager(GuildCache guildCache,
                               MemberCache memberCache,
                               RoleCache roleCache,
                               SlashCommandManager slashCommandManager,
                               PluginLogger logger) {
        this.guildCache = guildCache;
        this.memberCache = memberCache;
        this.roleCache = roleCache;
        this.slashCommandManager = slashCommandManager;
        this.logger = logger;
    }

    /**
     * The member and role listeners keep their caches current from gateway events. The guild
     * listener changes state only when the bot leaves the guild it has cached.
     */
    public void registerListeners(JDABuilder builder) {
        builder.addEventListeners(
                new BotLifecycleListener(logger),
                new GuildEventListener(guildCache, logger),
                new RoleEventListener(roleCache, logger),
                new MemberEventListener(memberCache, logger),
                slashCommandManager
        );
        logger.info("Registered JDA event listeners for lifecycle, guild, roles, members, and slash commands.");
    }
}
