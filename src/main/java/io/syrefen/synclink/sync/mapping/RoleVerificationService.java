/*
 * Builds a status report for every cached mapping by checking that its LuckPerms group exists,
 * that the Discord guild and role can be found, and that the bot ranks high enough to manage the
 * role. Each mapping gets one Status, from the first failing check in that order, and counts as OK
 * or error, so okCount plus errorCount equals the number of entries.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.luckperms.LuckPermsManager;

import java.util.ArrayList;
import java.util.List;

public class RoleVerificationService {

    private final RoleMappingCache cache;
    private final LuckPermsManager luckPermsManager;
    private final DiscordManager discordManager;

    public enum Status {
        OK("✔ OK"),
        DISCORD_ROLE_MISSING("❌ Discord role missing"),
        LUCKPERMS_GROUP_MISSING("❌ LuckPerms group missing"),
        BOT_HIERARCHY_ERROR("❌ Bot role hierarchy too low"),
        GUILD_UNAVAILABLE("❌ Discord Guild unavailable");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * One report row; discordRoleName is the role name prefixed with @ when the role was found,
     * otherwise Unknown.
     */
    public record VerificationEntry(
            String minecraftGroup,
            String discordRoleId,
            String discordRoleName,
            Status status
    ) {}

    public record VerificationReport(
            List<VerificationEntry> entries,
            int totalCount,
            int okCount,
            int errorCount
    ) {}

    public RoleVerificationService(RoleMappingCache cache, LuckPermsManager luckPermsManager, DiscordManager discordManager) {
        this.cache = cache;
        this.luckPermsManager = luckPermsManager;
        this.discordManager = discordManager;
    }

    public VerificationReport verifyAll() {
        List<VerificationEntry> entries = new ArrayList<>();
        int okCount = 0;
        int errorCount = 0;

        // The guild and the bot's own member are looked up once per report and reused for every
        // mapping.
        Guild guild = (discordManager != null && discordManager.isReady() && discordManager.getGuildCache() != null) ? discordManager.getGuildCache().getGuild() : null;
        Member selfMember = guild != null ? guild.getSelfMember() : null;

        for (RoleMappingRecord record : cache.getAll()) {
            String mcGroup = record.minecraftGroup();
            String roleId = record.discordRoleId();
            String roleName = "Unknown";
            Status status = Status.OK;

            // Unavailable LuckPerms marks every mapping as LUCKPERMS_GROUP_MISSING, and this check
            // wins over any Discord problem.
            if (luckPermsManager == null || !luckPermsManager.isAvailable() || !luckPermsManager.getLuckPermsService().getGroupManager().groupExists(mcGroup)) {
                status = Status.LUCKPERMS_GROUP_MISSING;
            } else if (guild == null) {
                status = Status.GUILD_UNAVAILABLE;
            } else {
                Role role = guild.getRoleById(roleId);
                if (role == null) {
                    status = Status.DISCORD_ROLE_MISSING;
                } else {
                    roleName = "@" + role.getName();
                    // The role name is already set by this point, so a BOT_HIERARCHY_ERROR row
                    // still shows which role is affected.
                    if (selfMember != null && !selfMember.canInteract(role)) {
                        status = Status.BOT_HIERARCHY_ERROR;
                    }
                }
            }

            if (status == Status.OK) {
                okCount++;
            } else {
                errorCount++;
            }

            entries.add(new VerificationEntry(mcGroup, roleId, roleName, status));
        }

        return new VerificationReport(entries, cache.size(), okCount, errorCount);
    }
}
