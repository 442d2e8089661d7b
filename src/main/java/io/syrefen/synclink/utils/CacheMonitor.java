/*
 * Builds a one-line status string from the Discord guild, member and role caches. A null cache
 * counts as empty or unloaded, so the summary can be built before every cache exists.
 */
package io.syrefen.synclink.utils;

import io.syrefen.synclink.discord.cache.GuildCache;
import io.syrefen.synclink.discord.cache.MemberCache;
import io.syrefen.synclink.discord.cache.RoleCache;
import io.syrefen.synclink.luckperms.model.GroupCache;

public class CacheMonitor {

    private final GuildCache guildCache;
    private final MemberCache memberCache;
    private final RoleCache roleCache;
    private final GroupCache groupCache;

    public CacheMonitor(GuildCache guildCache, MemberCache memberCache, RoleCache roleCache, GroupCache groupCache) {
        this.guildCache = guildCache;
        this.memberCache = memberCache;
        this.roleCache = roleCache;
        this.groupCache = groupCache;
    }

    public String getCacheSummary() {
        int memberCount = memberCache != null ? memberCache.size() : 0;
        int roleCount = roleCache != null ? roleCache.size() : 0;
        boolean guildLoaded = guildCache != null && guildCache.getGuild() != null;

        // For a loaded guild with 12 cached members and 5 cached roles, this yields "Guild: Loaded
        // | Cached Members: 12 | Cached Roles: 5".
        return "Guild: " + (guildLoaded ? "Loaded" : "Unloaded") +
                " | Cached Members: " + memberCount +
                " | Cached Roles: " + roleCount;
    }
}
