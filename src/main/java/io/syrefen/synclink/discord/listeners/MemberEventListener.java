/*
 * Keeps the member cache in step with the guild. Joining members are added, and departing members
 * are removed by user ID. Any role gain or loss hands the updated member to the cache again, so
 * its stored roles follow the change. Only joins and leaves are logged, at debug level.
 */
package io.syrefen.synclink.discord.listeners;

import io.syrefen.synclink.discord.cache.MemberCache;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import io.syrefen.synclink.utils.PluginLogger;

public class MemberEventListener extends ListenerAdapter {

    private final MemberCache memberCache;
    private final PluginLogger logger;

    public MemberEventListener(MemberCache memberCache, PluginLogger logger) {
        this.memberCache = memberCache;
        this.logger = logger;
    }

    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        memberCache.putMember(event.getMember());
        logger.debug("Member joined Discord server and cached: " + event.getUser().getAsTag());
    }

    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        // Removal goes by the departed user's ID rather than by a member object.
        memberCache.removeMember(event.getUser().getId());
        logger.debug("Member left Discord server and uncached: " + event.getUser().getAsTag());
    }

    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        // The member is re-cached after a role is added so later cache reads reflect the member's
        // current roles; role removal below does the same.
        memberCache.putMember(event.getMember());
    }

    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        memberCache.putMember(event.getMember());
    }
}
