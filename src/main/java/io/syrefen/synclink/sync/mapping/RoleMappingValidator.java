/*
 * Checks a proposed group-to-role mapping in a fixed order and returns the first failure as a
 * ValidationResult, or VALID when every check passes. Input format comes first, then the LuckPerms
 * group, then the Discord role and the bot's ability to manage it, then clashes with mappings
 * already in the cache. Only BOT_CANNOT_MANAGE_ROLE is logged here; every other outcome is left
 * for the caller to report.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Optional;

public class RoleMappingValidator {

    private final LuckPermsManager luckPermsManager;
    private final DiscordManager discordManager;
    private final PluginLogger logger;

    public enum ValidationResult {
        VALID,
        LUCKPERMS_NOT_AVAILABLE,
        LUCKPERMS_GROUP_MISSING,
        DISCORD_BOT_UNAVAILABLE,
        DISCORD_ROLE_MISSING,
        BOT_CANNOT_MANAGE_ROLE,
        DUPLICATE_MINECRAFT_GROUP,
        DUPLICATE_DISCORD_ROLE,
        INVALID_SNOWFLAKE_ID,
        INVALID_GROUP_NAME
    }

    public RoleMappingValidator(LuckPermsManager luckPermsManager, DiscordManager discordManager, PluginLogger logger) {
        this.luckPermsManager = luckPermsManager;
        this.discordManager = discordManager;
        this.logger = logger;
    }

    public ValidationResult validateMapping(String mcGroup, String discordRoleId, RoleMappingCache cache, boolean isUpdate) {
        if (mcGroup == null || mcGroup.trim().isEmpty()) {
            return ValidationResult.INVALID_GROUP_NAME;
        }

        // matches runs on the untrimmed value, so the ID must be 17 to 20 digits with no
        // surrounding spaces; an ID with a trailing space returns INVALID_SNOWFLAKE_ID.
        if (discordRoleId == null || discordRoleId.trim().isEmpty() || !discordRoleId.matches("\\d{17,20}")) {
            return ValidationResult.INVALID_SNOWFLAKE_ID;
        }

        String groupLower = mcGroup.trim().toLowerCase();
        String roleId = discordRoleId.trim();

        // LuckPerms is checked before Discord, so when both are unavailable the result is
        // LUCKPERMS_NOT_AVAILABLE.
        if (luckPermsManager == null || !luckPermsManager.isAvailable()) {
            return ValidationResult.LUCKPERMS_NOT_AVAILABLE;
        }

        if (!luckPermsManager.getLuckPermsService().getGroupManager().groupExists(groupLower)) {
            return ValidationResult.LUCKPERMS_GROUP_MISSING;
        }

        if (discordManager == null || !discordManager.isReady() || discordManager.getGuildCache() == null) {
            return ValidationResult.DISCORD_BOT_UNAVAILABLE;
        }

        Guild guild = discordManager.getGuildCache().getGuild();
        if (guild == null) {
            return ValidationResult.DISCORD_BOT_UNAVAILABLE;
        }

        Role role = guild.getRoleById(roleId);
        if (role == null) {
            return ValidationResult.DISCORD_ROLE_MISSING;
        }

        Member selfMember = guild.getSelfMember();
        // canInteract is false when the role sits at or above the bot's highest role, and then the
        // bot could not add it to or remove it from members.
        if (!selfMember.canInteract(role)) {
            logger.warn("Bot hierarchy validation failed! Role '" + role.getName() + "' (" + roleId + ") is higher than or equal to bot's highest role.");
            return ValidationResult.BOT_CANNOT_MANAGE_ROLE;
        }

        // An update may target a group that already has a mapping, so the duplicate-group check
        // applies only to additions.
        if (!isUpdate) {
            Optional<RoleMappingRecord> existingGroup = cache.getByGroup(groupLower);
            if (existingGroup.isPresent()) {
                return ValidationResult.DUPLICATE_MINECRAFT_GROUP;
            }
        }

        // A Discord role may only be bound to one group; re-binding it to the same group is allowed
        Optional<RoleMappingRecord> existingRole = cache.getByRoleId(roleId);
        if (existingRole.isPresent() && !existingRole.get().minecraftGroup().equalsIgnoreCase(groupLower)) {
            return ValidationResult.DUPLICATE_DISCORD_ROLE;
        }

        return ValidationResult.VALID;
    }
}
