package io.syrefen.synclink.discord.cache;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guild members keyed by Discord ID string. ConcurrentHashMap lets event threads write while other
 * threads read.
 */
public class MemberCache {

    private final PluginLogger logger;
    private final Map<String, Member> membersById = new ConcurrentHashMap<>();

    public MemberCache(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Scans and populates the member cache from the connected guild.
     * @param guild JDA Guild object
     */
    public void populate(Guild guild) {
        // Clearing first means a null guild leaves the cache empty rather than stale. If an ID
        // appears twice, the last member kept wins.
        membersById.clear();
        if (guild == null) return;

        for (Member member : guild.getMembers()) {
            putMember(member);
        }
        logger.info("Cached " + membersById.size() + " Discord Guild Member(s).");
    }

    /**
     * Safely saves a member to the cache.
     * @param member JDA Member object
     */
    public void putMember(Member member) {
        // Null members are ignored, so callers can pass event values straight through.
        if (member != null) {
            membersById.put(member.getId(), member);
        }
    }

    /**
     * Removes a member from the cache by Discord ID.
     * @param discordId Target user's Discord ID
     */
    public void removeMember(String discordId) {
        if (discordId != null) {
            membersById.remove(discordId);
        }
    }

    public Optional<Member> getMemberById(String discordId) {
        if (discordId == null) return Optional.empty();
        return Optional.ofNullable(membersById.get(discordId));
    }

    public Collection<Member> getAllMembers() {
        // Returns a live view of the map, not a copy. It reflects later puts and removes.
        return membersById.values();
    }

    public int size() {
        return membersById.size();
    }

    public void clear() {
        membersById.clear();
    }
}
