/*
 * Handles the admin command for the plugin and its tab completion. onCommand routes on the first
 * argument, checks permissions and logs each call. It then acts on the call: it reloads, toggles
 * debug, queues role syncs, unlinks or relinks players, or prints help, status, about, support,
 * privacy, whois and diagnostics panels. The "role" branch is handed with its shortened arguments
 * to a RoleMappingCommand. Link, profile, LuckPerms and health lookups return CompletableFutures,
 * and their callbacks run on other threads. Each async branch shown schedules its chat output back
 * onto the server thread with runTask, so replies arrive after onCommand has already returned
 * true.
 */
package io.syrefen.synclink.commands;

import io.syrefen.synclink.PluginConstants;
import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.config.MessagesManager;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.diagnostics.DiagnosticManager;
import io.syrefen.synclink.info.AboutFormatter;
import io.syrefen.synclink.info.PluginHealthProvider;
import io.syrefen.synclink.info.PluginInfoProvider;
import io.syrefen.synclink.info.ProfileFormatter;
import io.syrefen.synclink.info.StatusFormatter;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;
import io.syrefen.synclink.permissions.Permission;
import io.syrefen.synclink.permissions.PermissionManager;
import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.sync.SyncTrigger;
import io.syrefen.synclink.sync.mapping.RoleMappingCommand;
import io.syrefen.synclink.sync.mapping.RoleMappingService;
import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Admin management command handler for Minecraft.
 */
public class MinecraftAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin handle, used for logging, scheduling, config, link, database, LuckPerms and
     * Discord access at call time rather than cached at construction.
     */
    private final SyncLinkPlugin plugin;
    private final SyncEngine syncEngine;
    private final MessagesManager messagesManager;
    private final DiagnosticManager diagnosticManager;
    private final PermissionManager permissionManager;
    /**
     * Owns the role mapping sub-commands; both onCommand and onTabComplete pass it the arguments
     * after "role".
     */
    private final RoleMappingCommand roleMappingCommand;

    /**
     * Formatters and providers that turn plugin data into chat Components for whois, about and
     * status; they hold no per-sender state, so one instance serves all calls.
     */
    private final ProfileFormatter profileFormatter;
    private final PluginInfoProvider infoProvider;
    private final PluginHealthProvider healthProvider;
    private final StatusFormatter statusFormatter;
    private final AboutFormatter aboutFormatter;

    /**
     * Reads the permission manager from the plugin once, so the plugin must already have built it
     * when this handler is constructed. Diagnostics and role mapping get handler-local instances.
     */
    public MinecraftAdminCommand(
            SyncLinkPlugin plugin,
            SyncEngine syncEngine,
            MessagesManager messagesManager,
            RoleMappingService roleMappingService
    ) {
        this.plugin = plugin;
        this.syncEngine = syncEngine;
        this.messagesManager = messagesManager;
        this.diagnosticManager = new DiagnosticManager(plugin);
        this.permissionManager = plugin.getPermissionManager();
        this.roleMappingCommand = new RoleMappingCommand(plugin, roleMappingService, syncEngine);

        this.profileFormatter = new ProfileFormatter();
        this.infoProvider = new PluginInfoProvider();
        this.healthProvider = new PluginHealthProvider(plugin);
        this.statusFormatter = new StatusFormatter();
        this.aboutFormatter = new AboutFormatter();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The bare command and "help" are gated by the ABOUT permission. They return before the
        // admin log line, so plain help requests are not logged.
        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            if (!checkPerm(sender, Permission.ABOUT)) return true;
            sendHelpMessage(sender);
            return true;
        }

        // Lower-casing only the sub-command makes "/synclink RELOAD" work, while later arguments
        // such as player names keep the case typed.
        String subCommand = args[0].toLowerCase();
        // Logs every routed call, including unknown sub-commands and calls later denied by a
        // permission check, before any check runs. A denial therefore leaves both an admin and a
        // security log entry.
        plugin.getPluginLogger().admin(sender, "/synclink " + String.join(" ", args));

        // Handle role sub-commands
        if ("role".equals(subCommand)) {
            // Drops the leading "role" token: ["role","add","admin","Admin"] becomes
            // ["add","admin","Admin"], length args.length - 1.
            String[] subArgs = new String[args.length - 1];
            System.arraycopy(args, 1, subArgs, 0, subArgs.length);
            return roleMappingCommand.onCommand(sender, command, label, subArgs);
        }

        switch (subCommand) {
            case "reload" -> {
                if (!checkPerm(sender, Permission.RELOAD)) return true;
                // Reloads synchronously on the calling thread, so the success message is sent only
                // after reloadPlugin returns.
                plugin.reloadPlugin();
                sender.sendMessage(MiniMessageUtil.parse("<green>✅ Plugin configurations reloaded successfully.</green>"));
            }
            case "status" -> {
                if (!checkPerm(sender, Permission.STATUS)) return true;
                sendStatusMessage(sender);
            }
            case "about" -> {
                if (!checkPerm(sender, Permission.ABOUT)) return true;
                sendAboutMessage(sender);
            }
            case "support" -> {
                if (!checkPerm(sender, Permission.SUPPORT)) return true;
                sendSupportMessage(sender);
            }
            case "privacy" -> {
                if (!checkPerm(sender, Permission.PRIVACY)) return true;
                sendPrivacyMessage(sender);
            }
            case "whois" -> {
                if (!checkPerm(sender, Permission.WHOIS)) return true;
                if (args.length < 2) {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Usage: /synclink whois <player></red>"));
                    return true;
                }
                handleWhois(sender, args[1]);
            }
            case "debug" -> {
                if (!checkPerm(sender, Permission.DEBUG)) return true;
                // Flips the current flag rather than taking an argument. If debug was false it is
                // set to true and the message shows "true".
                boolean current = plugin.getPluginLogger().isDebugMode();
                plugin.getPluginLogger().setDebugMode(!current);
                sender.sendMessage(MiniMessageUtil.parse("<yellow>[SyncLink]</yellow> Debug logging set to: <aqua><state></aqua>", Placeholder.parsed("state", String.valueOf(!current))));
            }
            case "sync" -> {
                if (!checkPerm(sender, Permission.SYNC)) return true;
                if (args.length < 2) {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Usage: /synclink sync <player|all></red>"));
                    return true;
                }
                // "all" is matched case-insensitively and needs SYNCALL on top of the SYNC already
                // checked, so it behaves like the syncall sub-command.
                String targetArg = args[1];
                if ("all".equalsIgnoreCase(targetArg)) {
                    if (!checkPerm(sender, Permission.SYNCALL)) return true;
                    sender.sendMessage(MiniMessageUtil.parse("<yellow>Enqueuing synchronization for all online players...</yellow>"));
                    // With no sync engine only the "Enqueuing" line is sent and no count follows.
                    if (syncEngine != null) {
                        int queued = syncEngine.requestSyncAll();
                        sender.sendMessage(MiniMessageUtil.parse("<green>Enqueued role synchronization for <count> online player(s).</green>",
                                Placeholder.parsed("count", String.valueOf(queued))));
                    }
                } else {
                    // Bukkit.getPlayer resolves a partial name to an online player, so "Ste" can
                    // target "Steve". Offline players cannot be synced this way.
                    Player target = Bukkit.getPlayer(targetArg);
                    if (target == null) {
                        sender.sendMessage(MiniMessageUtil.parse("<red>Player '<player>' is not currently online.</red>", Placeholder.parsed("player", targetArg)));
                        return true;
                    }
                    // The start message is sent before the request is queued and regardless of
                    // whether a sync engine exists.
                    sender.sendMessage(MiniMessageUtil.parse("<green>Started role synchronization for <player>...</green>", Placeholder.parsed("player", target.getName())));
                    if (syncEngine != null) {
                        // Builds a manual context for both sync directions, stamped with the
                        // current time. The second argument is left null.
                        syncEngine.requestSync(new SyncContext(target.getUniqueId(), null, SyncDirection.BOTH, SyncTrigger.MANUAL_SYNC, System.currentTimeMillis()));
                    }
                }
            }
            // Same behaviour as "sync all" but gated only by SYNCALL, not SYNC.
            case "syncall" -> {
                if (!checkPerm(sender, Permission.SYNCALL)) return true;
                sender.sendMessage(MiniMessageUtil.parse("<yellow>Enqueuing synchronization for all online players...</yellow>"));
                if (syncEngine != null) {
                    int queued = syncEngine.requestSyncAll();
                    sender.sendMessage(MiniMessageUtil.parse("<green>Enqueued role synchronization for <count> online player(s).</green>",
                            Placeholder.parsed("count", String.valueOf(queued))));
                }
            }
            case "unlink" -> {
                if (!checkPerm(sender, Permission.ADMIN)) return true;
                if (args.length < 2) {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Usage: /synclink unlink <player></red>"));
                    return true;
                }
                // Only online players can be unlinked here. The name is resolved through getPlayer
                // as in sync, so a prefix can match.
                Player target = Bukkit.getPlayer(args[1]);
                UUID targetUuid = target != null ? target.getUniqueId() : null;
                if (targetUuid == null) {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Player '<player>' is not online.</red>", Placeholder.parsed("player", args[1])));
                    return true;
                }
                // The unlink future yields whether a link existed. The reply is moved to the
                // server thread and echoes the name as typed in args[1], not the resolved player
                // name.
                plugin.getLinkManager().getLinkService().unlinkPlayer(targetUuid).thenAccept(success -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (success) {
                            sender.sendMessage(MiniMessageUtil.parse("<green>Successfully unlinked player '<player>' from Discord.</green>", Placeholder.parsed("player", args[1])));
                        } else {
                            sender.sendMessage(MiniMessageUtil.parse("<red>Player '<player>' was not linked.</red>", Placeholder.parsed("player", args[1])));
                        }
                    });
                });
            }
            case "relink" -> {
                if (!checkPerm(sender, Permission.ADMIN)) return true;
                if (args.length < 2) {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Usage: /synclink relink <player></red>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Player '<player>' is not online.</red>", Placeholder.parsed("player", args[1])));
                    return true;
                }
                // Relink is unlink followed by generating a new code for the same online player.
                // The unlink result is ignored, so a code is issued even when the player was not
                // linked. If either stage fails, the sender is told why and the error is logged.
                plugin.getLinkManager().getLinkService().unlinkPlayer(target.getUniqueId()).thenCompose(v -> {
                    // The new code is requested only after the unlink future completes, so the old
                    // link is gone before a fresh code exists.
                    return plugin.getLinkManager().getLinkService().generateCodeForPlayer(target);
                }).thenAccept(linkCode -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // linkCode.code() is the value the player must use to link again. It is
                        // shown to the admin, not sent to the target player.
                        sender.sendMessage(MiniMessageUtil.parse("<green>Relink initiated for <player>. New code: <yellow><code_val></yellow></green>",
                                Placeholder.parsed("player", target.getName()),
                                Placeholder.parsed("code_val", linkCode.code())));
                    });
                }).exceptionally(ex -> {
                    // Failures from thenCompose or thenAccept arrive wrapped in
                    // CompletionException. Unwrapping gives the log and the chat the real cause
                    // message.
                    Throwable cause = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
                    plugin.getPluginLogger().error("Relink failed for " + target.getName() + ": " + cause.getMessage(), cause);
                    // Unparsed placeholders insert the name and reason as literal text, so
                    // tag-like characters in an exception message are not read as formatting.
                    // String.valueOf turns a null message into "null".
                    Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MiniMessageUtil.parse("<red>Relink failed for <player>: <reason></red>",
                            Placeholder.unparsed("player", target.getName()), Placeholder.unparsed("reason", String.valueOf(cause.getMessage())))));
                    // Returning null completes the chain normally once the failure has been
                    // reported.
                    return null;
                });
            }
            case "diagnostics" -> {
                if (!checkPerm(sender, Permission.DIAGNOSTICS)) return true;
                // The report is built and sent on the calling thread, unlike status, which waits
                // for an async health check.
                sender.sendMessage(diagnosticManager.generateReport().toFormattedString());
            }
            // Unknown sub-commands fall back to help without the ABOUT check used for the bare
            // command.
            default -> sendHelpMessage(sender);
        }
        // Always returning true stops Bukkit from printing the command's usage text, since every
        // branch sends its own message.
        return true;
    }

    /**
     * Online players are matched exactly by name (getPlayerExact), unlike sync, unlink and relink.
     * The stored profile is then queried by UUID.
     */
    private void handleWhois(CommandSender sender, String targetName) {
        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        UUID targetUuid = onlineTarget != null ? onlineTarget.getUniqueId() : null;

        if (targetUuid != null) {
            queryAndDisplayWhois(sender, targetUuid, onlineTarget.getName(), true);
        } else {
            // Offline: look the player up by name among all linked accounts
            plugin.getDatabaseManager().getRepositoryManager().getLinkedPlayerRepository().findAll().thenAccept(all -> {
                LinkedPlayer match = null;
                for (LinkedPlayer p : all) {
                    if (p.minecraftUsername().equalsIgnoreCase(targetName)) { match = p; break; }
                }
                if (match != null) {
                    // Runs on whatever thread completed findAll. The follow-up lookup is itself
                    // async and marshals its own output.
                    queryAndDisplayWhois(sender, match.uuid(), match.minecraftUsername(), false);
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(MiniMessageUtil.parse("<red>Player '<player>' was not found in linked accounts database.</red>", Placeholder.parsed("player", targetName)));
                    });
                }
            });
        }
    }

    /**
     * Chains three stages: the link profile by UUID, then LuckPerms details, then Discord roles
     * read from the guild. Only the final chat output is scheduled on the server thread. isOnline
     * is passed through to the formatter unchanged.
     */
    private void queryAndDisplayWhois(CommandSender sender, UUID uuid, String mcName, boolean isOnline) {
        plugin.getLinkManager().getLinkService().getProfileByUuid(uuid).thenAccept(opt -> {
            // An empty Optional means the UUID has no link. The player name shown comes from the
            // caller, not from the database.
            if (opt.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(MiniMessageUtil.parse("<red>Player '<player>' is not linked to Discord.</red>", Placeholder.parsed("player", mcName)));
                });
                return;
            }
            LinkedPlayer linkedPlayer = opt.get();

            // Get LuckPerms details (returns default if LuckPerms is unavailable)
            CompletableFuture<LuckPermsUserDetails> lpFuture = plugin.getLuckPermsManager() != null && plugin.getLuckPermsManager().isAvailable()
                    ? plugin.getLuckPermsManager().getLuckPermsService().getUserDetails(uuid)
                    : CompletableFuture.completedFuture(LuckPermsUserDetails.defaultDetails());

            lpFuture.thenAccept(lpDetails -> {
                // Both role strings stay "None" unless Discord is ready, the guild is known, the
                // member is found and the member has at least one role.
                String highestRole = "None";
                String allRolesStr = "None";

                if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
                    Guild guild = plugin.getDiscordManager().getGuildCache().getGuild();
                    if (guild != null) {
                        // getMemberById only sees members held in the guild's member cache. An
                        // uncached member leaves the "None" defaults.
                        Member member = guild.getMemberById(linkedPlayer.discordId());
                        if (member != null && !member.getRoles().isEmpty()) {
                            // The first entry of the member's role list is used as the highest
                            // role. The full list is joined as "@A, @B" in the same order.
                            highestRole = "@" + member.getRoles().get(0).getName();
                            allRolesStr = member.getRoles().stream()
                                    .map(r -> "@" + r.getName())
                                    .collect(Collectors.joining(", "));
                        }
                    }
                }

                List<Component> formatted = profileFormatter.formatWhois(linkedPlayer, lpDetails, highestRole, allRolesStr, isOnline);
                // Formatting happens off the main thread; only sending the finished lines is
                // scheduled, so Bukkit sender calls stay on the server thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Component line : formatted) {
                        sender.sendMessage(line);
                    }
                });
            });
        });
    }

    /**
     * Wraps the permission manager's check. The result decides whether a branch continues, and
     * every denial is also written to the security log with the sender's name and the required
     * node.
     */
    private boolean checkPerm(CommandSender sender, Permission perm) {
        boolean allowed = permissionManager.checkAndWarn(sender, perm);
        if (!allowed) {
            plugin.getPluginLogger().security("Permission denied: " + sender.getName() + " attempted to use /synclink requiring " + perm.getNode());
        }
        return allowed;
    }

    private void sendStatusMessage(CommandSender sender) {
        // Health is gathered asynchronously. Each status line is sent in order inside one
        // scheduled task, so the report is not interleaved with other scheduled output from this
        // class.
        healthProvider.getPluginHealth().thenAccept(health -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Component line : statusFormatter.formatStatus(health)) {
                    sender.sendMessage(line);
                }
            });
        });
    }

    private void sendAboutMessage(CommandSender sender) {
        // Built and sent synchronously; the version here comes from the info provider.
        var info = infoProvider.getPluginInfo();
        for (Component line : aboutFormatter.formatAbout(info)) {
            sender.sendMessage(line);
        }
    }

    private void sendSupportMessage(CommandSender sender) {
        // Each value falls back to a built-in default when its config key is missing, so the panel
        // always has links and a developer name.
        String supportUrl = plugin.getConfigManager().getMainConfig().getString("discord.support-invite", "https://discord.example/synclink-support");
        String githubUrl = plugin.getConfigManager().getMainConfig().getString("discord.github", "https://git.example/synclink");
        String developer = plugin.getConfigManager().getMainConfig().getString("discord.developer", "Northwind Labs");

        sender.sendMessage(MiniMessageUtil.parse("<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>💬 SyncLink Support</bold></gradient>"));
        sender.sendMessage(Component.empty());
        sender.sendMessage(MiniMessageUtil.parse("<gray>• Developer: <white><dev></white></gray>", Placeholder.parsed("dev", developer)));
        // The version shown here is the plugin constant and is not read from the plugin info used by
        // "about".
        sender.sendMessage(MiniMessageUtil.parse("<gray>• Version: <white>v<ver></white></gray>", Placeholder.parsed("ver", PluginConstants.VERSION)));
        sender.sendMessage(Component.empty());

        // Each button opens its configured link on click and shows a hint on hover. The two
        // buttons are joined on one line with two spaces between them.
        Component supportBtn = MiniMessageUtil.parse("<blue><bold>[💬 Join Support Server]</bold></blue>")
                .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Click to open Support Discord</yellow>")))
                .clickEvent(ClickEvent.openUrl(supportUrl));
        Component githubBtn = MiniMessageUtil.parse("<gray><bold>[📦 GitHub Repository]</bold></gray>")
                .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Click to view GitHub repository</yellow>")))
                .clickEvent(ClickEvent.openUrl(githubUrl));

        sender.sendMessage(supportBtn.append(Component.text("  ")).append(githubBtn));
        sender.sendMessage(MiniMessageUtil.parse("<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>"));
    }

    private void sendPrivacyMessage(CommandSender sender) {
        // Fixed text with no config or data lookups; any change to what is stored must be
        // reflected here by hand.
        sender.sendMessage(MiniMessageUtil.parse("<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔒 SyncLink Data Privacy</bold></gradient>"));
        sender.sendMessage(Component.empty());
        sender.sendMessage(MiniMessageUtil.parse("<gray>All SyncLink data is stored <green><bold>100% locally</bold></green> on your server database.</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<gray>SyncLink <red><bold>NEVER</bold></red> transmits or stores data on external Northwind Labs servers.</gray>"));
        sender.sendMessage(Component.empty());
        sender.sendMessage(MiniMessageUtil.parse("<green><bold>✅ Stored Data:</bold></green> UUID, Minecraft Username, Discord ID, Discord Tag, Link Timestamp"));
        sender.sendMessage(MiniMessageUtil.parse("<red><bold>❌ Never Stored:</bold></red> Tokens, Passwords, Email Addresses, IP Addresses, Chat Logs"));
        sender.sendMessage(MiniMessageUtil.parse("<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>"));
    }

    /**
     * The permission nodes shown are literal strings, not read from the Permission values used by
     * checkPerm, so renaming a node needs an edit here too. Unlink, relink and diagnostics are not
     * listed.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(MiniMessageUtil.parse("<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>📖 SyncLink Command Directory</bold></gradient>"));
        sender.sendMessage(Component.empty());

        sender.sendMessage(MiniMessageUtil.parse("<yellow><bold>🌐 General</bold></yellow>"));
        sender.sendMessage(createHelpItem("/synclink support", "Display support links and developer info", null));
        sender.sendMessage(createHelpItem("/synclink privacy", "View data collection & privacy policy", null));
        sender.sendMessage(createHelpItem("/synclink about", "View plugin version and details", null));
        sender.sendMessage(Component.empty());

        sender.sendMessage(MiniMessageUtil.parse("<yellow><bold>👤 Account</bold></yellow>"));
        sender.sendMessage(createHelpItem("/link", "Generate verification code to link Discord", null));
        sender.sendMessage(createHelpItem("/unlink", "Unlink your Minecraft account from Discord", null));
        sender.sendMessage(createHelpItem("/profile", "View your linked profile & sync status", null));
        sender.sendMessage(Component.empty());

        sender.sendMessage(MiniMessageUtil.parse("<yellow><bold>⚡ Synchronization</bold></yellow>"));
        sender.sendMessage(createHelpItem("/synclink sync <player|all>", "Manually trigger role sync for player or all", "synclink.sync"));
        sender.sendMessage(createHelpItem("/synclink syncall", "Force enqueue sync for all online players", "synclink.syncall"));
        sender.sendMessage(Component.empty());

        sender.sendMessage(MiniMessageUtil.parse("<yellow><bold>🎭 Role Management</bold></yellow>"));
        sender.sendMessage(createHelpItem("/synclink role add <group> <role>", "Add LuckPerms to Discord role mapping", "synclink.role.add"));
        sender.sendMessage(createHelpItem("/synclink role set <group> <role>", "Update LuckPerms to Discord role mapping", "synclink.role.set"));
        sender.sendMessage(createHelpItem("/synclink role remove <group>", "Remove a role mapping", "synclink.role.remove"));
        sender.sendMessage(createHelpItem("/synclink role info <group>", "Display detailed role mapping info", "synclink.role.info"));
        sender.sendMessage(createHelpItem("/synclink role list", "List all configured role mappings", "synclink.role.list"));
        sender.sendMessage(createHelpItem("/synclink role verify", "Verify role mapping integrity", "synclink.role.verify"));
        sender.sendMessage(Component.empty());

        sender.sendMessage(MiniMessageUtil.parse("<yellow><bold>⚙️ Administration</bold></yellow>"));
        sender.sendMessage(createHelpItem("/synclink whois <player>", "Inspect player profile details", "synclink.whois"));
        sender.sendMessage(createHelpItem("/synclink reload", "Hot-reload plugin configurations", "synclink.reload"));
        sender.sendMessage(createHelpItem("/synclink status", "View system health status report", "synclink.status"));
        sender.sendMessage(createHelpItem("/synclink debug", "Toggle debug logging mode", "synclink.debug"));
        sender.sendMessage(MiniMessageUtil.parse("<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>"));
    }

    private Component createHelpItem(String cmd, String desc, String permNode) {
        // A null node means the entry needs no permission and gets neither the grey suffix nor the
        // hover permission line.
        String permSuffix = permNode != null ? " <dark_gray>(" + permNode + ")</dark_gray>" : "";
        // For "/synclink debug" with node "synclink.debug", the line reads the command in yellow,
        // "- Toggle debug logging mode" in grey, then "(synclink.debug)". The hover has three
        // lines: command, description and permission.
        Component comp = MiniMessageUtil.parse("<yellow>" + cmd + "</yellow> <gray>- " + desc + "</gray>" + permSuffix);
        String hoverText = "<yellow>Command: " + cmd + "</yellow>\n<gray>" + desc + "</gray>";
        if (permNode != null) {
            hoverText += "\n<red>Permission: " + permNode + "</red>";
        }
        return comp.hoverEvent(HoverEvent.showText(MiniMessageUtil.parse(hoverText)));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Role completion is delegated with the leading token removed. Typing just "role" passes
        // an empty array, since length 1 - 1 = 0.
        if (args.length >= 1 && "role".equalsIgnoreCase(args[0])) {
            String[] subArgs = new String[args.length - 1];
            System.arraycopy(args, 1, subArgs, 0, subArgs.length);
            return roleMappingCommand.onTabComplete(sender, command, alias, subArgs);
        }

        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Lists the sub-commands offered at the first position. Each is shown only if the
            // sender holds the node from getSubcommandPermission and it starts with the typed
            // prefix, so "sy" yields "sync" and "syncall".
            List<String> subs = List.of("help", "role", "reload", "status", "about", "support", "privacy", "whois", "debug", "sync", "syncall", "unlink", "relink", "diagnostics");
            for (String sub : subs) {
                if (permissionManager.has(sender, getSubcommandPermission(sub)) && sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && List.of("sync", "whois", "unlink", "relink").contains(args[0].toLowerCase())) {
            if (permissionManager.has(sender, getSubcommandPermission(args[0]))) {
                // "all" is offered only for sync. An empty second argument matches it, because
                // every string starts with "".
                if ("sync".equalsIgnoreCase(args[0]) && "all".startsWith(args[1].toLowerCase())) {
                    completions.add("all");
                }
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Matching is case-insensitive on a lower-cased prefix, but the name is
                    // suggested with its original case.
                    if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        }
        return completions;
    }

    /**
     * Gives the node that controls whether a sub-command is suggested. "role" maps to the list
     * node, unlink and relink share the admin node, and anything else, including "help", falls
     * back to the about node, mirroring the gate on bare help.
     */
    private Permission getSubcommandPermission(String sub) {
        return switch (sub.toLowerCase()) {
            case "reload" -> Permission.RELOAD;
            case "role" -> Permission.ROLE_LIST;
            case "status" -> Permission.STATUS;
            case "about" -> Permission.ABOUT;
            case "support" -> Permission.SUPPORT;
            case "privacy" -> Permission.PRIVACY;
            case "whois" -> Permission.WHOIS;
            case "debug" -> Permission.DEBUG;
            case "sync" -> Permission.SYNC;
            case "syncall" -> Permission.SYNCALL;
            case "unlink", "relink" -> Permission.ADMIN;
            case "diagnostics" -> Permission.DIAGNOSTICS;
            default -> Permission.ABOUT;
        };
    }
}
