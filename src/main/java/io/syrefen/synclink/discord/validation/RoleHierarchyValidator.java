/*
 * Checks that the bot can manage every Discord role named in the role mappings by comparing
 * positions in the guild's role order. A guild owner passes at once. Otherwise the bot's top role
 * is compared against each mapped role. The loop keeps going after a failure, so every missing or
 * too-high role is logged in one run, and the result is true only when no mapping failed.
 */
package io.syrefen.synclink.discord.validation;

import io.syrefen.synclink.config.RoleConfig;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.utils.PluginLogger;

public class RoleHierarchyValidator {

    private final PluginLogger logger;

    public RoleHierarchyValidator(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Validates the Discord role hierarchy, ensuring the Discord Bot's role is positioned
     * above all mapped rank roles in the role configuration.
     */
    public boolean validateHierarchy(Guild guild, RoleConfig roleConfig) {
        if (guild == null || roleConfig == null) {
            // Missing input fails without a log line, unlike the other failure paths.
            return false;
        }

        Member selfMember = guild.getSelfMember();

        // If the bot is the server owner, hierarchy allows managing any role
        if (selfMember.isOwner()) {
            logger.info("[✓] Bot is Guild Owner; role hierarchy checks passed automatically.");
            return true;
        }

        // Get Discord Bot's highest top hierarchical role position
        Role botRole = selfMember.getRoles().isEmpty() ? null : selfMember.getRoles().get(0);
        if (botRole == null) {
            logger.warn("[Role Hierarchy Warning] Discord Bot has no assigned roles! Ensure bot role is elevated.");
            return false;
        }

        int botPosition = botRole.getPosition();
        boolean valid = true;

        for (RoleConfig.RoleMapping mapping : roleConfig.roleMappings()) {
            String roleId = mapping.discordRoleId();
            Role targetRole = guild.getRoleById(roleId);

            // A configured ID that matches no role in the guild counts as a failure, and checking
            // moves on to the next mapping.
            if (targetRole == null) {
                logger.warn("[Role Hierarchy Warning] Configured Role ID '" + roleId + "' (Rank: " + mapping.minecraftRank() + ") was NOT found in Discord server!");
                valid = false;
                continue;
            }

            // Equal positions also fail. For example, a bot role at position 5 fails against a
            // mapped role at 5 or 6 and passes against one at 4.
            if (targetRole.getPosition() >= botPosition) {
                logger.warn("[Role Hierarchy Warning] Discord Role '" + targetRole.getName() + "' (ID: " + roleId + ") has higher or equal hierarchy position than bot role '" + botRole.getName() + "'! Move bot role higher in Discord Server Settings.");
                valid = false;
            }
        }

        // With no mappings the loop never runs, and validation passes.
        if (valid) {
            logger.info("[✓] Discord role hierarchy validation checks passed.");
        }
        return valid;
    }
}
