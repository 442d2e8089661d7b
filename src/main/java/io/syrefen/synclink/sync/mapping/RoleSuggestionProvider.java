/*
 * Offers Discord role names for tab completion, matched by case-insensitive prefix against a local
 * copy of the guild's roles that is refreshed at most every 30 seconds while it holds names.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoleSuggestionProvider {

    private final DiscordManager discordManager;
    private final List<String> cachedRoleNames;
    private long lastCacheTime = -1;
    private static final long CACHE_TTL_MS = 30_000;

    public RoleSuggestionProvider(DiscordManager discordManager) {
        this.discordManager = discordManager;
        this.cachedRoleNames = Collections.synchronizedList(new ArrayList<>());
    }

    public List<String> getRoleNameSuggestions(String partialInput) {
        ensureCacheFresh();
        List<String> matches = new ArrayList<>();
        // A null or empty prefix matches every cached name.
        String inputLower = partialInput != null ? partialInput.toLowerCase() : "";

        // Iterating a synchronized list needs its lock held for the whole loop, or a concurrent
        // refresh could change it midway.
        synchronized (cachedRoleNames) {
            for (String roleName : cachedRoleNames) {
                if (roleName.toLowerCase().startsWith(inputLower)) {
                    matches.add(roleName);
                }
            }
        }
        return matches;
    }

    public void invalidateCache() {
        this.lastCacheTime = -1;
        ensureCacheFresh();
    }

    private void ensureCacheFresh() {
        // Example: loaded at 1,000 ms, a call at 25,000 ms returns here (24,000 < 30,000) while
        // one at 31,001 ms refreshes; an empty list is refetched on every call, and a
        // lastCacheTime of -1 forces a refresh.
        if (System.currentTimeMillis() - lastCacheTime < CACHE_TTL_MS && !cachedRoleNames.isEmpty()) {
            return;
        }

        // When Discord is not ready the old names and timestamp are kept, so suggestions go stale
        // instead of empty.
        if (discordManager == null || !discordManager.isReady() || discordManager.getGuildCache() == null) {
            return;
        }

        Guild guild = discordManager.getGuildCache().getGuild();
        if (guild == null) return;

        // Skip @everyone and integration-managed roles
        List<String> names = new ArrayList<>();
        for (Role role : guild.getRoles()) {
            if (!role.isPublicRole() && !role.isManaged()) {
                names.add(role.getName());
            }
        }

        synchronized (cachedRoleNames) {
            cachedRoleNames.clear();
            cachedRoleNames.addAll(names);
        }
        lastCacheTime = System.currentTimeMillis();
    }
}
