/*
 * Turns a user-typed role reference into a guild role, or reports why it could not. The manager
 * must be ready and hold a cached guild. Lookups then go in order: a mention, a bare numeric ID, a
 * case-insensitive name lookup, and finally a scan of all roles that skips the public role. The
 * sealed ResolutionResult lets callers switch exhaustively over its four outcomes.
 */
package io.syrefen.synclink.discord.validation;

import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscordRoleResolver {

    /**
     * A bare ID must be 17 to 20 digits and nothing else, so short numbers such as "42" are
     * treated as names.
     */
    private static final Pattern SNOWFLAKE_PATTERN = Pattern.compile("^\\d{17,20}$");
    private static final Pattern MENTION_PATTERN = Pattern.compile("^<@&?(\\d{17,20})>$");

    private final DiscordManager discordManager;

    public DiscordRoleResolver(DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    public sealed interface ResolutionResult {
        record Success(Role role) implements ResolutionResult {}
        record NotFound(String input) implements ResolutionResult {}
        record MultipleMatches(String input, List<Role> matches) implements ResolutionResult {}
        record BotOffline() implements ResolutionResult {}
    }

    /**
     * Resolves a Discord role based on the given input string (ID, mention, or exact name).
     */
    public ResolutionResult resolveRole(String input) {
        // Any missing piece on the bot side (manager, readiness or guild cache) is reported as
        // BotOffline rather than NotFound. Callers can therefore tell an unreachable guild apart
        // from bad input.
        if (discordManager == null || !discordManager.isReady() || discordManager.getGuildCache() == null) {
            return new ResolutionResult.BotOffline();
        }

        Guild guild = discordManager.getGuildCache().getGuild();
        if (guild == null) {
            return new ResolutionResult.BotOffline();
        }

        if (input == null || input.trim().isEmpty()) {
            // Blank input reports NotFound with an empty string instead of the raw whitespace.
            return new ResolutionResult.NotFound("");
        }

        String trimmed = input.trim();

        // 1. Check Mention Format (<@&ID> or <@ID>)
        Matcher mentionMatcher = MENTION_PATTERN.matcher(trimmed);
        if (mentionMatcher.matches()) {
            String roleId = mentionMatcher.group(1);
            Role role = guild.getRoleById(roleId);
            if (role != null) {
                return new ResolutionResult.Success(role);
            } else {
                // A well-formed mention with an unknown ID stops here and is not retried as a
                // name.
                return new ResolutionResult.NotFound(trimmed);
            }
        }

        // 2. Check Snowflake ID format (17-20 digits)
        if (SNOWFLAKE_PATTERN.matcher(trimmed).matches()) {
            Role role = guild.getRoleById(trimmed);
            if (role != null) {
                return new ResolutionResult.Success(role);
            } else {
                return new ResolutionResult.NotFound(trimmed);
            }
        }

        // 3. Exact Name Match (case-insensitive)
        List<Role> exactMatches = guild.getRolesByName(trimmed, true);
        // A single match wins. Two or more roles sharing the name in any case, such as "Mod" and
        // "mod", produce MultipleMatches listing them all.
        if (exactMatches.size() == 1) {
            return new ResolutionResult.Success(exactMatches.get(0));
        } else if (exactMatches.size() > 1) {
            return new ResolutionResult.MultipleMatches(trimmed, exactMatches);
        }

        // Fallback: scan all roles by name, skipping the public @everyone role
        List<Role> cachedMatches = new ArrayList<>();
        for (Role r : guild.getRoles()) {
            if (!r.isPublicRole() && r.getName().equalsIgnoreCase(trimmed)) {
                cachedMatches.add(r);
            }
        }

        if (cachedMatches.size() == 1) {
            return new ResolutionResult.Success(cachedMatches.get(0));
        } else if (cachedMatches.size() > 1) {
            return new ResolutionResult.MultipleMatches(trimmed, cachedMatches);
        }

        return new ResolutionResult.NotFound(trimmed);
    }
}
