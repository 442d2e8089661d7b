/*
 * Checks that the bot's own member in a guild holds six required permissions: viewing channels,
 * sending messages, managing roles, reading history, using application commands and embedding
 * links. It returns true only when none are missing. Otherwise it logs each missing permission
 * inside a warning banner and returns false. A null guild is logged and rejected.
 */
package io.syrefen.synclink.discord.validation;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.ArrayList;
import java.util.List;

public class PermissionValidator {

    private final PluginLogger logger;

    public PermissionValidator(PluginLogger logger) {
        this.logger = logger;
    }

    public boolean validatePermissions(Guild guild) {
        if (guild == null) {
            logger.warn("[Permission Validation] Cannot validate permissions: Guild is null.");
            return false;
        }

        Member selfMember = guild.getSelfMember();
        List<Permission> required = List.of(
                Permission.VIEW_CHANNEL,
                Permission.MESSAGE_SEND,
                Permission.MANAGE_ROLES,
                Permission.MESSAGE_HISTORY,
                Permission.USE_APPLICATION_COMMANDS,
                Permission.MESSAGE_EMBED_LINKS
        );

        // Every requirement is checked before anything is reported, so a single run lists all gaps
        // at once.
        List<Permission> missing = new ArrayList<>();
        for (Permission perm : required) {
            // Member.hasPermission checks guild-wide permissions, so channel-level overrides play
            // no part here.
            if (!selfMember.hasPermission(perm)) {
                missing.add(perm);
            }
        }

        if (!missing.isEmpty()) {
            // Styled minimal boxed console outputs
            logger.warn("-------------------------------------------------");
            logger.warn(" [!] MISSING DISCORD BOT PERMISSIONS DETECTED:");
            for (Permission perm : missing) {
                logger.warn("   - Missing: " + perm.getName());
            }
            logger.warn(" Please grant these permissions in your Discord server!");
            logger.warn("-------------------------------------------------");
            return false;
        }

        logger.info("[✓] Discord Bot permissions verified successfully.");
        return true;
    }
}
