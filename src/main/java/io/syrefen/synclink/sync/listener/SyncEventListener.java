/*
 * Turns Bukkit player events, SyncLink's own link and group events, and JDA role changes into
 * queued sync tasks. Each handler picks a direction and a trigger and calls enqueueSync, which
 * drops null or loop-locked UUIDs and otherwise offers a new SyncTask built around the shared
 * RoleSyncService. Discord events carry only a user id, so they first go through an asynchronous
 * repository lookup to find the linked Minecraft UUID. The queue, service, repository and loop
 * protection are the instances SyncEngine passes in, so this class holds no state of its own.
 */
package io.syrefen.synclink.sync.listener;

import io.syrefen.synclink.api.events.PlayerGroupAddedEvent;
import io.syrefen.synclink.api.events.PlayerGroupRemovedEvent;
import io.syrefen.synclink.api.events.PlayerLinkEvent;
import io.syrefen.synclink.api.events.PlayerUnlinkEvent;
import io.syrefen.synclink.api.events.PrimaryGroupChangedEvent;
import io.syrefen.synclink.database.repository.LinkedPlayerRepository;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.sync.SyncTrigger;
import io.syrefen.synclink.sync.queue.SyncQueue;
import io.syrefen.synclink.sync.queue.SyncTask;
import io.syrefen.synclink.sync.service.LoopProtection;
import io.syrefen.synclink.sync.service.RoleSyncService;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class SyncEventListener extends ListenerAdapter implements Listener {

    private final SyncQueue queue;
    private final RoleSyncService service;
    private final LinkedPlayerRepository playerRepository;
    private final LoopProtection loopProtection;
    private final PluginLogger logger;

    public SyncEventListener(
            SyncQueue queue,
            RoleSyncService service,
            LinkedPlayerRepository playerRepository,
            LoopProtection loopProtection,
            PluginLogger logger
    ) {
        this.queue = queue;
        this.service = service;
        this.playerRepository = playerRepository;
        this.loopProtection = loopProtection;
        this.logger = logger;
    }

    /**
     * MONITOR runs after every other handler; only the join handler skips cancelled events.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        enqueueSync(uuid, SyncDirection.BOTH, SyncTrigger.PLAYER_JOIN);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Quit reuses the PERIODIC_SWEEP trigger, as SyncTrigger has no value for leaving.
        enqueueSync(uuid, SyncDirection.BOTH, SyncTrigger.PERIODIC_SWEEP);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLink(PlayerLinkEvent event) {
        // The UUID comes from the linked-player record the event carries, not from an online
        // player.
        UUID uuid = event.getLinkedPlayer().uuid();
        enqueueSync(uuid, SyncDirection.BOTH, SyncTrigger.PLAYER_LINK);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerUnlink(PlayerUnlinkEvent event) {
        UUID uuid = event.getUuid();
        enqueueSync(uuid, SyncDirection.BOTH, SyncTrigger.PLAYER_UNLINK);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPrimaryGroupChanged(PrimaryGroupChangedEvent event) {
        UUID uuid = event.getUuid();
        // Minecraft-side group changes, here and in the two handlers below, push only toward
        // Discord.
        enqueueSync(uuid, SyncDirection.MC_TO_DC, SyncTrigger.MC_GROUP_CHANGE);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGroupAdded(PlayerGroupAddedEvent event) {
        UUID uuid = event.getUuid();
        enqueueSync(uuid, SyncDirection.MC_TO_DC, SyncTrigger.MC_GROUP_CHANGE);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGroupRemoved(PlayerGroupRemovedEvent event) {
        UUID uuid = event.getUuid();
        enqueueSync(uuid, SyncDirection.MC_TO_DC, SyncTrigger.MC_GROUP_CHANGE);
    }

    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        // Fires for any role added to any member JDA reports, with no filter on guild or role; the
        // unlinked case is handled in the lookup.
        String discordId = event.getUser().getId();
        handleDiscordRoleUpdate(discordId);
    }

    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        String discordId = event.getUser().getId();
        handleDiscordRoleUpdate(discordId);
    }

    /**
     * The lookup is asynchronous, so the task is enqueued on whatever thread completes the future;
     * Discord users with no linked account are ignored, and a failed lookup is logged.
     */
    private void handleDiscordRoleUpdate(String discordId) {
        playerRepository.findByDiscordId(discordId).thenAccept(opt -> {
            if (opt.isPresent()) {
                UUID uuid = opt.get().uuid();
                // Discord-side changes pull only toward Minecraft.
                enqueueSync(uuid, SyncDirection.DC_TO_MC, SyncTrigger.DISCORD_ROLE_CHANGE);
            }
        }).exceptionally(ex -> {
            logger.error("Failed to look up the linked player for Discord role change of " + discordId, ex);
            // Returning null completes the recovery stage normally; the resulting future is not
            // kept.
            return null;
        });
    }

    private void enqueueSync(UUID uuid, SyncDirection direction, SyncTrigger trigger) {
        if (uuid == null) {
            return;
        }

        // A locked UUID drops the trigger outright rather than deferring it; nothing here retries
        // it after the lock ends.
        if (loopProtection.isLocked(uuid)) {
            logger.debug("[LoopProtection] Suppressing trigger " + trigger + " for locked UUID: " + uuid);
            return;
        }

        // The Discord id is left null even for Discord-triggered syncs, so only the UUID
        // identifies the player.
        SyncContext context = new SyncContext(uuid, null, direction, trigger, System.currentTimeMillis());
        SyncTask task = new SyncTask(context, service);
        // The boolean from offer is ignored, so a rejected task is discarded without a log entry
        // here.
        queue.offer(task);
    }
}
