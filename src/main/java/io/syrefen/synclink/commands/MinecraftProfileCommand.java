/*
 * Builds the sending player's profile view from three sources: the stored link from LinkService,
 * LuckPerms details when that hook is available, and the player's Discord member roles read from
 * the guild cache. The link lookup runs first; only a linked player goes on to the LuckPerms
 * lookup, whose result then triggers the role read and the rendering through ProfileFormatter.
 * Every reply goes through send, which moves delivery onto the main server thread.
 */
package io.syrefen.synclink.commands;

import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.config.MessagesManager;
import io.syrefen.synclink.info.ProfileFormatter;
import io.syrefen.synclink.linking.LinkService;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;
import io.syrefen.synclink.permissions.Permission;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Shows the sending player's own link profile: the Minecraft and Discord accounts, LuckPerms ranks
 * and Discord roles. An unlinked player gets the linking guide instead.
 */
public class MinecraftProfileCommand implements CommandExecutor {

    private final SyncLinkPlugin plugin;
    private final LinkService linkService;
    private final MessagesManager messagesManager;
    private final ProfileFormatter profileFormatter = new ProfileFormatter();

    public MinecraftProfileCommand(SyncLinkPlugin plugin, LinkService linkService, MessagesManager messagesManager) {
        this.plugin = plugin;
        this.linkService = linkService;
        this.messagesManager = messagesManager;
    }

    /**
     * Always returns true, so refused senders never see Bukkit's usage line.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be executed by in-game players.");
            return true;
        }
        if (!plugin.getPermissionManager().checkAndWarn(player, Permission.PROFILE)) {
            return true;
        }

        linkService.getProfileByUuid(player.getUniqueId()).thenAccept(opt -> {
            // No LuckPerms or Discord lookups are made for an unlinked player; only the guide is
            // sent.
            if (opt.isEmpty()) {
                send(player, profileFormatter.formatUnlinkedGuide());
                return;
            }
            LuckPermsManager luckPerms = plugin.getLuckPermsManager();
            // When the LuckPerms manager is missing or not available, an already completed future
            // with default details is used, so the profile still renders and the next stage runs
            // at once.
            CompletableFuture<LuckPermsUserDetails> lpFuture = luckPerms != null && luckPerms.isAvailable()
                    ? luckPerms.getLuckPermsService().getUserDetails(player.getUniqueId())
                    : CompletableFuture.completedFuture(LuckPermsUserDetails.defaultDetails());

            lpFuture.thenAccept(lpDetails -> {
                // Roles are read as /synclink whois reads them: highest first, "None" when unknown.
                String highestRole = "None";
                String allRoles = "None";
                // The guild stays null when the Discord manager is absent or not ready, and the
                // member is null when the guild does not return one for the stored Discord ID;
                // either way both role strings keep their fallback value.
                Guild guild = plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()
                        ? plugin.getDiscordManager().getGuildCache().getGuild() : null;
                Member member = guild != null ? guild.getMemberById(opt.get().discordId()) : null;
                // JDA lists a member's roles from highest to lowest, so index 0 is the top role;
                // for roles Admin then Member this gives highestRole "@Admin" and allRoles
                // "@Admin, @Member".
                if (member != null && !member.getRoles().isEmpty()) {
                    highestRole = "@" + member.getRoles().get(0).getName();
                    allRoles = member.getRoles().stream().map(r -> "@" + r.getName()).collect(Collectors.joining(", "));
                }
                // Missing sync.mode in the main config is shown as BOTH.
                String syncMode = plugin.getConfigManager().getMainConfig().getString("sync.mode", "BOTH");
                send(player, profileFormatter.formatProfile(opt.get(), lpDetails, highestRole, allRoles, syncMode));
            });
        });
        return true;
    }

    /**
     * The lookup callbacks can run off the main thread, so delivery is queued with runTask.
     */
    private void send(Player player, List<Component> lines) {
        Bukkit.getScheduler().runTask(plugin, () -> lines.forEach(player::sendMessage));
    }
}
