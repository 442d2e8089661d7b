/*
 * Decides whether a role sync for one player may go ahead. It checks prerequisites in a fixed
 * order and stops at the first failure, logging why. The order matters: mappings are checked
 * before the integrations, and the guild must be resolved before the bot's permissions or a member
 * can be read from it.
 */
package io.syrefen.synclink.sync.validation;

import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.manager.RoleMappingManager;
import io.syrefen.synclink.utils.PluginLogger;

public class SyncValidator {

    private final PluginLogger logger;

    public SyncValidator(PluginLogger logger) {
        this.logger = logger;
    }

    public boolean validate(SyncContext context, DiscordManager discordManager, LuckPermsManager luckPermsManager, RoleMappingManager mappingManager) {
        if (context == null || context.uuid() == null) {
            logger.warn("[Sync Validation] Null SyncContext or UUID.");
            return false;
        }

        // With no mappings there is nothing to sync, so this is logged at debug rather than warn,
        // as an expected idle state.
        if (mappingManager.getAllMappings().isEmpty()) {
            logger.debug("[Sync Validation] Zero role mappings configured; skipping sync.");
            return false;
        }

        if (luckPermsManager == null || !luckPermsManager.isAvailable()) {
            logger.warn("[Sync Validation] LuckPerms integration is unavailable.");
            return false;
        }

        if (discordManager == null || !discordManager.isReady()) {
            logger.warn("[Sync Validation] Discord Bot integration is unavailable.");
            return false;
        }

        Guild guild = discordManager.getGuildCache().getGuild();
        if (guild == null) {
            logger.warn("[Sync Validation] Target Discord Guild is not loaded.");
            return false;
        }

        // The bot's own member must hold MANAGE_ROLES, since Discord requires that permission to
        // edit other members' roles.
        if (!guild.getSelfMember().hasPermission(Permission.MANAGE_ROLES)) {
            logger.warn("[Sync Validation] Discord Bot lacks MANAGE_ROLES permission in Guild: " + guild.getName());
            return false;
        }

        // A context without a Discord ID skips the member lookup and still passes, so an unlinked
        // player is not rejected here. With an ID, the guild must return a member for it.
        if (context.discordId() != null) {
            Member member = guild.getMemberById(context.discordId());
            if (member == null) {
                logger.debug("[Sync Validation] Member ID " + context.discordId() + " is not present in Discord Guild.");
                return false;
            }
        }

        return true;
    }
}
