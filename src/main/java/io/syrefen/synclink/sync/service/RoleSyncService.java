/*
 * Synchronizes one linked player's roles between Discord and LuckPerms. executeSync validates the
 * request, takes the per-player LoopProtection lock and looks up the link and the guild member; it
 * then runs the Minecraft-to-Discord pass followed by the Discord-to-Minecraft pass as a chain of
 * futures. Both passes share a mutable set of the member's role IDs, which the first pass updates
 * after Discord confirms its change. Expected stops come back as failure results, while a Discord
 * or LuckPerms error completes the future exceptionally and fires a failure event.
 */
package io.syrefen.synclink.sync.service;

import io.syrefen.synclink.api.events.PlayerRoleSynchronizedEvent;
import io.syrefen.synclink.api.events.RoleSyncFailureEvent;
import io.syrefen.synclink.api.events.RoleSyncStartEvent;
import io.syrefen.synclink.api.events.RoleSyncSuccessEvent;
import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.repository.LinkedPlayerRepository;
import io.syrefen.synclink.database.repository.SyncHistoryRepository;
import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.sync.SyncResult;
import io.syrefen.synclink.sync.manager.RoleMappingManager;
import io.syrefen.synclink.sync.validation.SyncValidator;
import io.syrefen.synclink.utils.EventUtil;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class RoleSyncService {
    private final DiscordManager discordManager;
    private final LuckPermsManager luckPermsManager;
    private final LinkedPlayerRepository playerRepository;
    private final SyncHistoryRepository historyRepository;
    private final RoleMappingManager mappingManager;
    private final RoleResolver roleResolver;
    private final LoopProtection loopProtection;
    private final SyncValidator syncValidator;
    private final ConfigManager configManager;
    private final PluginLogger logger;

    public RoleSyncService(
            DiscordManager discordManager,
            LuckPermsManager luckPermsManager,
            LinkedPlayerRepository playerRepository,
            SyncHistoryRepository historyRepository,
            RoleMappingManager mappingManager,
            RoleResolver roleResolver,
            LoopProtection loopProtection,
            SyncValidator syncValidator,
            ConfigManager configManager,
            PluginLogger logger) {
        this.discordManager = discordManager;
        this.luckPermsManager = luckPermsManager;
        this.playerRepository = playerRepository;
        this.historyRepository = historyRepository;
        this.mappingManager = mappingManager;
        this.roleResolver = roleResolver;
        this.loopProtection = loopProtection;
        this.syncValidator = syncValidator;
        this.configManager = configManager;
        this.logger = logger;
    }

    public CompletableFuture<SyncResult> executeSync(SyncContext context) {
        long startTime = System.currentTimeMillis();
        UUID uuid = context.uuid();

        // 1. Basic validation
        if (!syncValidator.validate(context, discordManager, luckPermsManager, mappingManager)) {
            // Validation fails before the lock is taken, so this return needs no release and fires
            // no events.
            return CompletableFuture.completedFuture(SyncResult.failure("Pre-validation checks failed", System.currentTimeMillis() - startTime));
        }

        // 2. Loop Prevention
        if (!loopProtection.acquireLock(uuid)) {
            logger.debug("[LoopProtection] Lock active for UUID: " + uuid + "; skipping recursive trigger.");
            // A second trigger for the same player while the five-second lock is live, such as a
            // recursive trigger raised by this sync's own changes, ends here as a failure result.
            return CompletableFuture.completedFuture(SyncResult.failure("Loop protection locked", System.currentTimeMillis() - startTime));
        }

        // The start event fires only after validation and locking succeed, so every started sync
        // reaches the lock release in whenComplete.
        EventUtil.callEvent(new RoleSyncStartEvent(context));

        return playerRepository.findById(uuid).thenCompose(linkedOpt -> {
            if (linkedOpt.isEmpty()) {
                // Each early return releases the lock itself, and whenComplete releases it again;
                // that is harmless because a release is only a map removal.
                loopProtection.releaseLock(uuid);
                return CompletableFuture.completedFuture(SyncResult.failure("Player not linked", System.currentTimeMillis() - startTime));
            }
            LinkedPlayer player = linkedOpt.get();
            // A missing guild cache and a missing guild are handled the same way.
            Guild guild = discordManager.getGuildCache() != null ? discordManager.getGuildCache().getGuild() : null;
            if (guild == null) {
                loopProtection.releaseLock(uuid);
                return CompletableFuture.completedFuture(SyncResult.failure("Discord guild unavailable", System.currentTimeMillis() - startTime));
            }

            return resolveMember(guild, player.discordId()).thenCompose(member -> {
                if (member == null) {
                    loopProtection.releaseLock(uuid);
                    return CompletableFuture.completedFuture(SyncResult.failure("Discord member not found in guild", System.currentTimeMillis() - startTime));
                }

                // The mode defaults to BOTH when the key is absent; how any other string maps is
                // decided by SyncDirection.parse.
                SyncDirection mode = SyncDirection.parse(configManager.getMainConfig().getString("sync.mode", "BOTH"));
                
                if (mode == SyncDirection.DISABLED) {
                    loopProtection.releaseLock(uuid);
                    return CompletableFuture.completedFuture(SyncResult.failure("Role sync is disabled in config", System.currentTimeMillis() - startTime));
                }

                // A pass runs only when both the configured mode and the context's direction allow
                // it. For example, mode BOTH with a DC_TO_MC context runs only the
                // Discord-to-Minecraft pass, and mode MC_TO_DC with that context runs neither and
                // succeeds with zero changes.
                boolean syncMcToDc = (mode == SyncDirection.BOTH || mode == SyncDirection.MC_TO_DC) && 
                                     (context.direction() == SyncDirection.BOTH || context.direction() == SyncDirection.MC_TO_DC);
                boolean syncDcToMc = (mode == SyncDirection.BOTH || mode == SyncDirection.DC_TO_MC) && 
                                     (context.direction() == SyncDirection.BOTH || context.direction() == SyncDirection.DC_TO_MC);

                // Minecraft-to-Discord runs first, and Discord-to-Minecraft then reads the member's
                // roles as that pass left them: the cached member changes only when the gateway
                // event comes back.
                Set<String> memberRoleIds = member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toCollection(HashSet::new));
                // A skipped pass becomes a completed zero, so the sum below needs no special case.
                CompletableFuture<Integer> mcToDcFuture = syncMcToDc 
                        ? processMinecraftToDiscord(player.minecraftUsername(), uuid, member, guild, memberRoleIds) 
                        : CompletableFuture.completedFuture(0);

                return mcToDcFuture.thenCompose(mcToDcChanges -> (syncDcToMc 
                        ? processDiscordToMinecraft(player.minecraftUsername(), uuid, member, memberRoleIds) 
                        : CompletableFuture.completedFuture(0)).thenApply(dcToMcChanges -> {
                    long duration = System.currentTimeMillis() - startTime;
                    int totalChanges = mcToDcChanges + dcToMcChanges;
                    // The total adds the changes from both passes; history is written only when
                    // something changed, but the success event fires even with zero changes.
                    SyncResult result = SyncResult.success(totalChanges, 0, duration);
                    
                    // Log final summary
                    if (totalChanges > 0) {
                        logger.sync("Sync completed for " + player.minecraftUsername() + " (" + uuid + ") » Changes: " + totalChanges + " | Duration: " + duration + "ms");
                        historyRepository.logHistory(uuid, "ROLE_SYNC", "Synced " + totalChanges + " role change(s) in " + duration + "ms.");
                    }
                    
                    EventUtil.callEvent(new RoleSyncSuccessEvent(context, result));
                    return result;
                }));
            });
        }).whenComplete((res, ex) -> {
            loopProtection.releaseLock(uuid);
            if (ex != null) {
                logger.error("Role synchronization failed for UUID: " + uuid, ex);
                EventUtil.callEvent(new RoleSyncFailureEvent(context, ex.getMessage()));
            }
        });
    }

    /**
     * Tries the member cache first and falls back to a REST lookup. A lookup error completes with
     * null instead of failing, so executeSync reports it as member not found.
     */
    private CompletableFuture<Member> resolveMember(Guild guild, String discordId) {
        Member cached = guild.getMemberById(discordId);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        
        CompletableFuture<Member> future = new CompletableFuture<>();
        guild.retrieveMemberById(discordId).queue(future::complete, error -> {
            logger.debug("Failed to retrieve member " + discordId + " from Discord API: " + error.getMessage());
            future.complete(null);
        });
        return future;
    }

    private CompletableFuture<Integer> processMinecraftToDiscord(
            String playerName,
            UUID uuid, 
            Member member, 
            Guild guild,
            Set<String> memberRoleIds) {
        return luckPermsManager.getLuckPermsService().getInheritedGroups(uuid).thenCompose(mcGroups -> {
            boolean removeOldRoles = configManager.getMainConfig().getBoolean("sync.remove-old-roles", true);
            Set<String> configuredDcRoles = roleResolver.getAllConfiguredDiscordRoleIds();
            List<Role> mappedRoles = roleResolver.resolveDiscordRoles(guild, mcGroups);
            Set<String> mappedRoleIds = mappedRoles.stream().map(ISnowflake::getId).collect(Collectors.toSet());

            List<Role> rolesToAdd = new ArrayList<>();
            List<Role> rolesToRemove = new ArrayList<>();

            // Example: with groups {vip}, mappings vip to R1 and mvp to R2, and a member holding
            // R2, R1 is added; with remove-old-roles on, R2 is also removed, for a count of 2.
            for (Role role : mappedRoles) {
                if (!member.getRoles().contains(role)) {
                    rolesToAdd.add(role);
                }
            }

            // Only roles that appear in some mapping can be removed, so Discord roles the mappings
            // do not name are never touched.
            if (removeOldRoles) {
                for (Role role : member.getRoles()) {
                    if (configuredDcRoles.contains(role.getId()) && !mappedRoleIds.contains(role.getId())) {
                        rolesToRemove.add(role);
                    }
                }
            }

            int count = rolesToAdd.size() + rolesToRemove.size();
            // When there is nothing to change, no Discord request is sent and the shared role set
            // is left unchanged.
            if (count == 0) return CompletableFuture.completedFuture(0);

            CompletableFuture<Integer> future = new CompletableFuture<>();
            // Adds and removals go out as one request, so they succeed or fail together, and
            // events fire only after Discord accepts the request.
            guild.modifyMemberRoles(member, rolesToAdd, rolesToRemove).queue(success -> {
                for (Role r : rolesToAdd) {
                    logger.sync(playerName + " » MC Rank ↓ Discord Role " + r.getName() + " [ADDED]");
                    EventUtil.callEvent(new PlayerRoleSynchronizedEvent(uuid, member.getId(), r.getName(), r.getId(), SyncDirection.MC_TO_DC, true));
                }
                for (Role r : rolesToRemove) {
                    logger.sync(playerName + " » MC Rank Removed ↓ Discord Role " + r.getName() + " [REMOVED]");
                    EventUtil.callEvent(new PlayerRoleSynchronizedEvent(uuid, member.getId(), r.getName(), r.getId(), SyncDirection.MC_TO_DC, false));
                }
                // Updating the shared set here lets the Discord-to-Minecraft pass see the roles
                // just set, before the cached member is refreshed.
                rolesToAdd.forEach(r -> memberRoleIds.add(r.getId()));
                rolesToRemove.forEach(r -> memberRoleIds.remove(r.getId()));
                future.complete(count);
            }, err -> {
                logger.error("Failed to modify Discord roles for " + member.getEffectiveName(), err);
                // A Discord failure fails the sync, so it is not reported as a success.
                future.completeExceptionally(err);
            });
            return future;
        });
    }

    private CompletableFuture<Integer> processDiscordToMinecraft(
            String playerName,
            UUID uuid, 
            Member member,
            Set<String> memberRoleIds) {
        // Groups are resolved from the shared role set, which by now reflects the
        // Minecraft-to-Discord pass, because this method is called only after that future
        // finishes.
        Set<String> mappedMcGroups = roleResolver.resolveMinecraftGroups(memberRoleIds);
        Set<String> configuredMcGroups = roleResolver.getAllConfiguredMinecraftGroups();
        boolean removeOldRoles = configManager.getMainConfig().getBoolean("sync.remove-old-roles", true);

        return luckPermsManager.getLuckPermsService().getInheritedGroups(uuid).thenCompose(currentMcGroups -> {
            List<CompletableFuture<Boolean>> changes = new ArrayList<>();
            for (String group : mappedMcGroups) {
                // Mapped names are compared in lowercase against the groups read from LuckPerms,
                // and a group that is already held adds no change.
                if (!currentMcGroups.contains(group.toLowerCase())) {
                    // addGroup and removeGroup are awaited, so only changes LuckPerms confirms are
                    // counted, logged and announced.
                    changes.add(luckPermsManager.getLuckPermsService().addGroup(uuid, group).thenApply(added -> {
                        if (added) {
                            logger.sync(playerName + " » Discord Role ↓ MC Rank " + group + " [ADDED]");
                            EventUtil.callEvent(new PlayerRoleSynchronizedEvent(uuid, member.getId(), group, "", SyncDirection.DC_TO_MC, true));
                        }
                        return added;
                    }));
                }
            }

            if (removeOldRoles) {
                for (String currentGroup : currentMcGroups) {
                    // A held group is removed only if it belongs to some mapping and none of the
                    // member's current Discord roles maps to it. For example, with configured
                    // {vip, mvp}, mapped {vip} and held {vip, mvp, default}, only mvp is removed.
                    if (configuredMcGroups.contains(currentGroup.toLowerCase()) && !mappedMcGroups.contains(currentGroup.toLowerCase())) {
                        changes.add(luckPermsManager.getLuckPermsService().removeGroup(uuid, currentGroup).thenApply(removed -> {
                            if (removed) {
                                logger.sync(playerName + " » Discord Role Removed ↓ MC Rank " + currentGroup + " [REMOVED]");
                                EventUtil.callEvent(new PlayerRoleSynchronizedEvent(uuid, member.getId(), currentGroup, "", SyncDirection.DC_TO_MC, false));
                            }
                            return removed;
                        }));
                    }
                }
            }
            // allOf fails if any add or removal fails, which fails the whole sync. Otherwise join
            // cannot block here, only changes that complete true are counted, and a pass with no
            // changes yields 0.
            return CompletableFuture.allOf(changes.toArray(new CompletableFuture[0]))
                    .thenApply(v -> (int) changes.stream().filter(CompletableFuture::join).count());
        });
    }
}
