/*
 * Registers the plugin's Discord slash commands on a guild and answers each interaction by name,
 * routing `onSlashCommandInteraction` to one private handler per command. The service fields are
 * set through setters after construction, so every handler that needs one first checks it for null
 * and answers with an error embed instead of failing. Handlers that wait on asynchronous lookups
 * defer the reply first and answer later through the interaction hook. Handlers that answer at
 * once reply directly. Failures in those chains are logged and turned into a "System Error" embed,
 * so a deferred interaction is always answered.
 */
package io.syrefen.synclink.discord.commands;

import io.syrefen.synclink.PluginConstants;
import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.database.DatabaseManager;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.discord.embed.DiscordEmbedFactory;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import io.syrefen.synclink.linking.LinkService;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;
import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.sync.SyncTrigger;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Acts as a JDA listener, so an instance must be registered with the JDA client for interaction
 * events to arrive here; registering commands alone only makes them visible in the guild.
 */
public class SlashCommandManager extends ListenerAdapter {

    /**
     * Receives both routine Discord messages and the errors caught in the asynchronous reply
     * chains.
     */
    private final PluginLogger logger;
    /**
     * Captured once at construction; `/ping` subtracts it from the current time to report uptime,
     * so uptime counts from when this manager was built.
     */
    private final long startupTimestamp;

    /**
     * The five service references below stay null until their setters run, and may be set in any
     * order; handlers treat a null service as "still initializing".
     */
    private ConfigManager configManager;
    private LuckPermsManager luckPermsManager;
    private DatabaseManager databaseManager;
    private LinkService linkService;
    private SyncEngine syncEngine;

    public SlashCommandManager(PluginLogger logger) {
        this.logger = logger;
        this.startupTimestamp = System.currentTimeMillis();
    }

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void setLuckPermsManager(LuckPermsManager luckPermsManager) {
        this.luckPermsManager = luckPermsManager;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setLinkService(LinkService linkService) {
        this.linkService = linkService;
    }

    public void setSyncEngine(SyncEngine syncEngine) {
        this.syncEngine = syncEngine;
    }

    /**
     * Registers all SyncLink slash commands to the given Discord Guild.
     */
    public void registerSlashCommands(Guild guild) {
        // Without a guild there is nothing to register on, so the call silently does nothing.
        if (guild == null) return;

        // The `code` option is marked required, so Discord itself refuses to send `/link` without
        // it.
        SlashCommandData linkCommand = Commands.slash("link", "Link your Discord account with your Minecraft account.")
                .addOption(OptionType.STRING, "code", "Verification code generated in Minecraft via /link", true);

        SlashCommandData unlinkCommand = Commands.slash("unlink", "Unlink your Discord account from your Minecraft account.");

        SlashCommandData profileCommand = Commands.slash("profile", "View your SyncLink linked account profile.");

        // `/sync` carries three subcommands; `self` takes no arguments, while `player` requires a
        // Minecraft name. The admin-only notes are just descriptions, and the actual permission
        // checks live in `handleSyncCommand`.
        SlashCommandData syncCommand = Commands.slash("sync", "Synchronize Minecraft ranks and Discord roles.")
                .addSubcommands(
                        new SubcommandData("self", "Force synchronize your own linked account roles."),
                        new SubcommandData("all", "Force synchronize all linked accounts (Admin only)."),
                        new SubcommandData("player", "Force synchronize a specific player account (Admin only).")
                                .addOption(OptionType.STRING, "minecraft", "Target Minecraft username", true)
                );

        SlashCommandData supportCommand = Commands.slash("support", "Get SyncLink plugin help, support links, and developer info.");

        SlashCommandData helpCommand = Commands.slash("help", "View all available SyncLink Discord commands.");

        SlashCommandData aboutCommand = Commands.slash("about", "View detailed SyncLink plugin information.");

        SlashCommandData pingCommand = Commands.slash("ping", "Check Discord bot latency, API ping, uptime, and server info.");

        SlashCommandData inviteCommand = Commands.slash("invite", "Get the invite link for our Discord support server.");

        SlashCommandData privacyCommand = Commands.slash("privacy", "View SyncLink data collection and privacy policy.");

        SlashCommandData statusCommand = Commands.slash("status", "View current plugin health and synchronization status.");

        // Both `/whois` options are optional; `handleWhoisCommand` picks the user option first,
        // then the Minecraft name, and otherwise inspects the caller.
        SlashCommandData whoisCommand = Commands.slash("whois", "Inspect linked account profile details (Admin only).")
                .addOption(OptionType.USER, "user", "Target Discord user", false)
                .addOption(OptionType.STRING, "minecraft", "Target Minecraft username", false);

        // `updateCommands` replaces the guild's whole command set with exactly this list, so a
        // command left out here disappears from the guild. The request is queued asynchronously
        // and the outcome is only logged.
        guild.updateCommands()
            .addCommands(List.of(
                    linkCommand, 
                    unlinkCommand, 
                    profileCommand, 
                    syncCommand, 
                    supportCommand,
                    helpCommand,
                    aboutCommand,
                    pingCommand,
                    inviteCommand,
                    privacyCommand,
                    statusCommand,
                    whoisCommand
            ))
            .queue(
                success -> logger.discord("Slash Commands Registered » /link, /unlink, /profile, /sync, /support, /help, /about, /ping, /invite, /privacy, /status, /whois"),
                error -> logger.error("Failed to register slash commands on Guild: " + guild.getName(), error)
            );
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Dispatch is by top-level command name only; subcommands such as `/sync self` are
        // resolved inside the matching handler.
        switch (event.getName()) {
            case "link" -> handleLinkCommand(event);
            case "unlink" -> handleUnlinkCommand(event);
            case "profile" -> handleProfileCommand(event);
            case "sync" -> handleSyncCommand(event);
            case "support" -> handleSupportCommand(event);
            case "help" -> handleHelpCommand(event);
            case "about" -> handleAboutCommand(event);
            case "ping" -> handlePingCommand(event);
            case "invite" -> handleInviteCommand(event);
            case "privacy" -> handlePrivacyCommand(event);
            case "status" -> handleStatusCommand(event);
            case "whois" -> handleWhoisCommand(event);
            // An unrecognized name gets no reply at all, so Discord will show the interaction as
            // failed to the user.
            default -> {
                // Unknown slash command
            }
        }
    }

    // ── /link command ──

    private void handleLinkCommand(SlashCommandInteractionEvent event) {
        // Answers immediately and ephemerally when the link service is not yet set, because
        // nothing below can run without it.
        if (linkService == null) {
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "Link service is currently initializing.")).setEphemeral(true).queue();
            return;
        }

        // The existing-link check runs before the reply is deferred, so the answers in this first
        // callback use `replyEmbeds` rather than the hook.
        linkService.getProfileByDiscordId(event.getUser().getId()).thenAccept(opt -> {
            if (opt.isPresent()) {
                event.replyEmbeds(DiscordEmbedFactory.createSuccessEmbed("Already Linked", 
                        "✅ Your Discord account is already linked to Minecraft player `" + opt.get().minecraftUsername() + "`.\n\n" 
                        + "If you wish to link another Minecraft account, please unlink your current account first using `/unlink`."))
                        .setEphemeral(true).queue();
                return;
            }

            // Discord enforces the required option, but the null check still guards a missing
            // mapping before `getAsString` is called.
            OptionMapping codeOption = event.getOption("code");
            if (codeOption == null) {
                event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("Missing Code", "Please provide your verification code: `/link code:4821`")).setEphemeral(true).queue();
                return;
            }

            String code = codeOption.getAsString().trim();
            // The reply is deferred here, before the asynchronous link attempt, so every outcome
            // below must be sent through `getHook()`.
            event.deferReply(true).queue();

            // `processDiscordLink` reports one result value, and each handled case maps it to a
            // user-facing embed.
            linkService.processDiscordLink(code, event.getUser()).thenAccept(result -> {
                switch (result) {
                    case SUCCESS -> {
                        // The profile is read again after a successful link to show the stored
                        // Minecraft name. `join()` blocks this callback until that lookup
                        // finishes, and "Player" is shown if no profile comes back.
                        String mcName = linkService.getProfileByDiscordId(event.getUser().getId())
                                .thenApply(o -> o.map(p -> p.minecraftUsername()).orElse("Player")).join();
                        event.getHook().sendMessage("Hey " + event.getUser().getAsMention() + ",")
                                .addEmbeds(DiscordEmbedFactory.createLinkSuccessEmbed(mcName, event.getUser())).queue();
                    }
                    case CODE_NOT_FOUND -> {
                        event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Invalid Code", 
                                "The code `" + code + "` was not found. Generate a new code in Minecraft using `/link`.")).queue();
                    }
                    case CODE_EXPIRED -> {
                        event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Code Expired", 
                                "This code has expired. Generate a new code in Minecraft using `/link`.")).queue();
                    }
                    case CODE_ALREADY_USED -> {
                        event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Code Used", 
                                "This verification code has already been consumed.")).queue();
                    }
                    case MINECRAFT_ALREADY_LINKED -> {
                        event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Already Linked", 
                                "That Minecraft account is already linked to another Discord user.")).queue();
                    }
                    case DISCORD_ALREADY_LINKED -> {
                        event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Already Linked", 
                                "Your Discord account is already linked to another Minecraft player. Use `/unlink` first.")).queue();
                    }
                    // Any result not listed above sends nothing, which leaves the deferred reply
                    // unanswered.
                    default -> {
                    }
                }
            }).exceptionally(ex -> {
                // This handler covers failures of the link attempt itself. Since the reply is
                // already deferred at that point, it answers through the hook.
                logger.error("Error processing Discord /link command for user: " + event.getUser().getAsTag(), ex);
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "An internal error occurred while processing your request.")).queue();
                return null;
            });
        }).exceptionally(ex -> {
            // The reply is not deferred yet when the first lookup fails, so it is answered directly.
            logger.error("Error processing Discord /link command for user: " + event.getUser().getAsTag(), ex);
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "An internal error occurred while processing your request.")).setEphemeral(true).queue();
            return null;
        });
    }

    // ── /unlink command ──

    private void handleUnlinkCommand(SlashCommandInteractionEvent event) {
        if (linkService == null) {
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "Link service is currently initializing.")).setEphemeral(true).queue();
            return;
        }

        // Deferred up front because both the profile read and the unlink are asynchronous.
        event.deferReply(true).queue();
        // The profile is read before unlinking so the Minecraft name is still available for the
        // success message after the link row is gone. `thenCompose` chains the unlink onto that
        // lookup, so a failure in either step reaches the single `exceptionally` below.
        linkService.getProfileByDiscordId(event.getUser().getId()).thenCompose(profile -> linkService.unlinkDiscordUser(event.getUser().getId()).thenAccept(success -> {
            if (success) {
                // When no profile was found but the unlink still reports success, the embed
                // receives an empty name.
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createUnlinkSuccessEmbed(profile.map(LinkedPlayer::minecraftUsername).orElse(""))).queue();
            } else {
                // A `false` result from `unlinkDiscordUser` is taken to mean there was no link to
                // remove.
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Not Linked", "Your Discord account is not linked to any Minecraft player.")).queue();
            }
        })).exceptionally(ex -> {
            logger.error("Error processing Discord /unlink command for user: " + event.getUser().getAsTag(), ex);
            event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "An internal error occurred while unlinking your account.")).queue();
            return null;
        });
    }

    // ── /profile command ──

    private void handleProfileCommand(SlashCommandInteractionEvent event) {
        if (linkService == null) {
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "Link service is currently initializing.")).setEphemeral(true).queue();
            return;
        }

        // The reply is private to the caller and deferred because the profile and LuckPerms
        // lookups are asynchronous.
        event.deferReply(true).queue();
        linkService.getProfileByDiscordId(event.getUser().getId()).thenAccept(opt -> {
            if (opt.isPresent()) {
                LinkedPlayer player = opt.get();
                
                // Get LuckPerms details, or defaults when LuckPerms is unavailable
                CompletableFuture<LuckPermsUserDetails> lpFuture = (luckPermsManager != null && luckPermsManager.isAvailable())
                        ? luckPermsManager.getLuckPermsService().getUserDetails(player.uuid())
                        : CompletableFuture.completedFuture(LuckPermsUserDetails.defaultDetails());

                // Guild-role details are computed inside the LuckPerms callback so both sources
                // are ready when the single embed is built.
                lpFuture.thenAccept(lpDetails -> {
                    // These defaults are shown when there is no guild, the member is not in the
                    // cache, or the member has no roles.
                    String highestRole = "None";
                    String syncedRolesStr = "None";
                    String totalCountStr = "0";

                    if (event.getGuild() != null) {
                        // Looks up the caller by ID in the guild's member cache; a null result
                        // leaves the "None" defaults in place.
                        Member member = event.getGuild().getMemberById(event.getUser().getId());
                        if (member != null && !member.getRoles().isEmpty()) {
                            // JDA returns a member's roles sorted by position with the highest
                            // first, so index 0 is the top role. For roles Admin, Builder this
                            // gives "@Admin", the list "@Admin, @Builder" and count "2". Every
                            // guild role of the member is listed, not only roles written by sync.
                            highestRole = "@" + member.getRoles().get(0).getName();
                            syncedRolesStr = member.getRoles().stream()
                                    .map(r -> "@" + r.getName())
                                    .collect(Collectors.joining(", "));
                            totalCountStr = String.valueOf(member.getRoles().size());
                        }
                    }

                    // Falls back to "BOTH" both when the config manager is missing and when the
                    // `sync.mode` key is absent.
                    String syncMode = configManager != null ? configManager.getMainConfig().getString("sync.mode", "BOTH") : "BOTH";

                    MessageEmbed embed = DiscordEmbedFactory.createProfileEmbed(
                            player, lpDetails, highestRole, syncedRolesStr, totalCountStr, syncMode);
                    event.getHook().sendMessageEmbeds(embed).queue();
                }).exceptionally(ex -> replyInternalError(event, "/profile", ex));

            } else {
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createNotLinkedProfileEmbed()).queue();
            }
        }).exceptionally(ex -> {
            logger.error("Error processing Discord /profile command for user: " + event.getUser().getAsTag(), ex);
            event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "An internal error occurred while fetching your profile.")).queue();
            return null;
        });
    }

    // ── /sync command ──

    private void handleSyncCommand(SlashCommandInteractionEvent event) {
        // `/sync` needs the sync engine for every subcommand, so it is checked before the
        // subcommand is read.
        if (syncEngine == null) {
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("Sync Engine Offline", "Synchronization engine is currently offline.")).setEphemeral(true).queue();
            return;
        }

        String subcommand = event.getSubcommandName();
        // A missing subcommand name is treated the same as `self`.
        if (subcommand == null || "self".equalsIgnoreCase(subcommand)) {
            if (linkService == null) {
                event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "Link service is currently initializing.")).setEphemeral(true).queue();
                return;
            }
            // Only the `self` branch defers ephemerally; the admin branches below defer publicly
            // so the channel sees the result.
            event.deferReply(true).queue();
            linkService.getProfileByDiscordId(event.getUser().getId()).thenAccept(opt -> {
                if (opt.isEmpty()) {
                    event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Not Linked", 
                            "❌ Your Discord account is not linked.\nUse `/link` in Minecraft first.")).queue();
                    return;
                }

                LinkedPlayer player = opt.get();
                // The sync is only requested here, for both directions, tagged as a manual command
                // and stamped with the current time. The reply confirms queueing, not completion.
                syncEngine.requestSync(new SyncContext(player.uuid(), null, SyncDirection.BOTH, SyncTrigger.MANUAL_COMMAND, System.currentTimeMillis()));
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createSuccessEmbed("Synchronization Enqueued", 
                        "✅ Your account roles have been queued for synchronization successfully.")).queue();
            }).exceptionally(ex -> replyInternalError(event, "/sync self", ex));
        } else if ("all".equalsIgnoreCase(subcommand)) {
            // The permission check runs before deferring, so a denied caller gets a direct
            // ephemeral reply. A null member, which happens outside a guild, is also denied.
            if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
                event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("Permission Denied", 
                        "❌ You must have Administrator permissions to run `/sync all`.")).setEphemeral(true).queue();
                return;
            }

            event.deferReply(false).queue();
            // The returned count is reported to the admin as the number of online players whose
            // sync was started.
            int count = syncEngine.requestSyncAll();
            event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createSuccessEmbed("Sync All Initiated", 
                    "✅ Initiated synchronization for " + count + " online player(s).")).queue();
        } else if ("player".equalsIgnoreCase(subcommand)) {
            if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
                event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("Permission Denied", 
                        "❌ You must have Administrator permissions to run `/sync player`.")).setEphemeral(true).queue();
                return;
            }

            OptionMapping playerOption = event.getOption("minecraft");
            if (playerOption == null) {
                event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("Missing Argument", "Please specify a target Minecraft username.")).setEphemeral(true).queue();
                return;
            }

            String targetName = playerOption.getAsString().trim();
            event.deferReply(false).queue();

            // The name must match an online player exactly as Bukkit resolves it; a player who is
            // linked but offline is reported as not found.
            Player onlinePlayer = Bukkit.getPlayerExact(targetName);
            if (onlinePlayer != null) {
                syncEngine.requestSync(new SyncContext(onlinePlayer.getUniqueId(), null, SyncDirection.BOTH, SyncTrigger.MANUAL_COMMAND, System.currentTimeMillis()));
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createSuccessEmbed("Player Sync Enqueued", 
                        "✅ Enqueued synchronization for player `" + onlinePlayer.getName() + "`.")).queue();
            } else {
                event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Player Not Found", 
                        "❌ Player `" + targetName + "` is not currently online.")).queue();
            }
        }
    }

    // ── /whois command ──

    private void handleWhoisCommand(SlashCommandInteractionEvent event) {
        // Every `/whois` path, including inspecting oneself, requires guild Administrator
        // permission.
        if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("Permission Denied", 
                    "❌ Administrator permission required to run `/whois`.")).setEphemeral(true).queue();
            return;
        }

        // Both services are required up front even though only the Minecraft-name lookup uses the
        // database manager directly.
        if (linkService == null || databaseManager == null) {
            event.replyEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "Link service is currently initializing.")).setEphemeral(true).queue();
            return;
        }

        event.deferReply(true).queue();

        OptionMapping userOpt = event.getOption("user");
        OptionMapping mcOpt = event.getOption("minecraft");

        // Option precedence is user, then Minecraft name, then the caller; if both options are
        // given, the Minecraft name is ignored.
        if (userOpt != null) {
            User targetUser = userOpt.getAsUser();
            linkService.getProfileByDiscordId(targetUser.getId()).thenAccept(opt -> {
                if (opt.isPresent()) {
                    displayWhoisEmbed(event, opt.get());
                } else {
                    event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Not Linked", 
                            "Discord user " + targetUser.getAsMention() + " is not linked.")).queue();
                }
            }).exceptionally(ex -> replyInternalError(event, "/whois", ex));
        } else if (mcOpt != null) {
            String mcName = mcOpt.getAsString().trim();
            // There is no lookup by name here, so every linked player is loaded and scanned in
            // order. The first case-insensitive match wins, making `steve` find `Steve`, and the
            // cost grows with the number of links.
            databaseManager.getRepositoryManager().getLinkedPlayerRepository().findAll().thenAccept(all -> {
                LinkedPlayer match = null;
                for (LinkedPlayer p : all) {
                    if (p.minecraftUsername().equalsIgnoreCase(mcName)) {
                        match = p;
                        break;
                    }
                }

                if (match != null) {
                    displayWhoisEmbed(event, match);
                } else {
                    event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Not Found", 
                            "Minecraft player `" + mcName + "` was not found in database.")).queue();
                }
            }).exceptionally(ex -> replyInternalError(event, "/whois", ex));
        } else {
            linkService.getProfileByDiscordId(event.getUser().getId()).thenAccept(opt -> {
                if (opt.isPresent()) {
                    displayWhoisEmbed(event, opt.get());
                } else {
                    event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("Not Linked", 
                            "Your Discord account is not linked.")).queue();
                }
            }).exceptionally(ex -> replyInternalError(event, "/whois", ex));
        }
    }

    /**
     * Builds the shared `/whois` embed for any resolved player. It must only be called after the
     * reply is deferred, because it answers through the hook.
     */
    private void displayWhoisEmbed(SlashCommandInteractionEvent event, LinkedPlayer player) {
        // As in `/profile`, LuckPerms data is fetched only when the manager exists and reports
        // itself available; otherwise default details are used immediately.
        CompletableFuture<LuckPermsUserDetails> lpFuture = (luckPermsManager != null && luckPermsManager.isAvailable())
                ? luckPermsManager.getLuckPermsService().getUserDetails(player.uuid())
                : CompletableFuture.completedFuture(LuckPermsUserDetails.defaultDetails());

        lpFuture.thenAccept(lpDetails -> {
            String highestRole = "None";
            String allRolesStr = "None";

            if (event.getGuild() != null) {
                // Resolves the linked player's Discord ID rather than the caller's, so an admin
                // sees the target's roles. The highest role is again the first entry of JDA's
                // position-sorted list.
                Member member = event.getGuild().getMemberById(player.discordId());
                if (member != null && !member.getRoles().isEmpty()) {
                    highestRole = "@" + member.getRoles().get(0).getName();
                    allRolesStr = member.getRoles().stream()
                            .map(r -> "@" + r.getName())
                            .collect(Collectors.joining(", "));
                }
            }

            // Online status comes from Bukkit's lookup by UUID, so it reflects this server only.
            boolean isOnline = (Bukkit.getPlayer(player.uuid()) != null);
            MessageEmbed embed = DiscordEmbedFactory.createWhoisEmbed(player, lpDetails, highestRole, allRolesStr, isOnline);
            event.getHook().sendMessageEmbeds(embed).queue();
        }).exceptionally(ex -> replyInternalError(event, "/whois", ex));
    }

    /**
     * Logs a failed step of a deferred command and answers it with an error, so the reply never
     * hangs.
     */
    private Void replyInternalError(SlashCommandInteractionEvent event, String command, Throwable ex) {
        // Returns null typed as `Void` so it can be passed directly as the function for
        // `exceptionally` on a `CompletableFuture<Void>`.
        logger.error("Error processing Discord " + command + " command for user: " + event.getUser().getAsTag(), ex);
        event.getHook().sendMessageEmbeds(DiscordEmbedFactory.createErrorEmbed("System Error", "An internal error occurred while processing your request.")).queue();
        return null;
    }

    // ── /support command ──

    private void handleSupportCommand(SlashCommandInteractionEvent event) {
        // Each link comes from the main config, with a built-in value used when the key is missing
        // or blank. The same values feed both the embed text and the buttons.
        String supportUrl = getConfString("discord.support-invite", "https://invite.example/support");
        String githubUrl = getConfString("discord.github", "https://code.example/project");
        String developer = getConfString("discord.developer", "Example Studios");

        // This reply is public, unlike `/help` and `/privacy`, and is sent without deferring
        // because nothing here waits.
        MessageEmbed embed = DiscordEmbedFactory.createSupportEmbed(supportUrl, githubUrl, developer, PluginConstants.VERSION);

        // Link buttons open the URL in the client and send no interaction back, so no button
        // handler is needed.
        Button supportBtn = Button.link(supportUrl, "💬 Join Support Server");
        Button githubBtn = Button.link(githubUrl, "📦 GitHub Repository");

        event.replyEmbeds(embed).setActionRow(supportBtn, githubBtn).queue();
    }

    // ── /help command ──

    private void handleHelpCommand(SlashCommandInteractionEvent event) {
        // Static content sent right away and visible only to the caller.
        event.replyEmbeds(DiscordEmbedFactory.createHelpEmbed()).setEphemeral(true).queue();
    }

    // ── /about command ──

    private void handleAboutCommand(SlashCommandInteractionEvent event) {
        String supportUrl = getConfString("discord.support-invite", "https://invite.example/support");
        String githubUrl = getConfString("discord.github", "https://code.example/project");
        String developer = getConfString("discord.developer", "Example Studios");

        // The factory receives the GitHub URL before the support URL here, the reverse of the
        // order in `/support`.
        MessageEmbed embed = DiscordEmbedFactory.createAboutEmbed(githubUrl, supportUrl, developer, PluginConstants.VERSION);

        Button supportBtn = Button.link(supportUrl, "💬 Join Support Server");
        Button githubBtn = Button.link(githubUrl, "📦 GitHub Repository");

        event.replyEmbeds(embed).setActionRow(supportBtn, githubBtn).queue();
    }

    // ── /ping command ──

    private void handlePingCommand(SlashCommandInteractionEvent event) {
        // The gateway ping is read synchronously from JDA's last heartbeat, while the REST ping
        // needs a round trip and is queued below.
        long gatewayPing = event.getJDA().getGatewayPing();
        String guildName = event.getGuild() != null ? event.getGuild().getName() : "Unknown Server";
        String guildId = event.getGuild() != null ? event.getGuild().getId() : "N/A";
        // Uptime is computed before the REST round trip, so it does not include that wait.
        String uptime = formatUptime(System.currentTimeMillis() - startupTimestamp);

        // The reply is sent from the REST-ping callback; if that request fails, this callback
        // never runs and no reply is sent.
        event.getJDA().getRestPing().queue(restPing -> {
            MessageEmbed embed = DiscordEmbedFactory.createPingEmbed(
                    gatewayPing, restPing, uptime, guildName, guildId, PluginConstants.VERSION);
            event.replyEmbeds(embed).setEphemeral(true).queue();
        });
    }

    // ── /invite command ──

    private void handleInviteCommand(SlashCommandInteractionEvent event) {
        String supportUrl = getConfString("discord.support-invite", "https://invite.example/support");
        MessageEmbed embed = DiscordEmbedFactory.createInviteEmbed(supportUrl);

        // Only the support invite is offered, and it uses the same config key and fallback as
        // `/support` and `/about`.
        Button inviteBtn = Button.link(supportUrl, "🚀 Join Server");
        event.replyEmbeds(embed).setActionRow(inviteBtn).queue();
    }

    // ── /privacy command ──

    private void handlePrivacyCommand(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedFactory.createPrivacyEmbed()).setEphemeral(true).queue();
    }

    // ── /status command ──

    private void handleStatusCommand(SlashCommandInteractionEvent event) {
        // Deferred first because the linked-player count below blocks on `join()` until the
        // database answers.
        event.deferReply(true).queue();

        boolean dbConnected = (databaseManager != null && databaseManager.isHealthy());
        // Without a config manager, the database type shown defaults to "SQLITE".
        String dbType = configManager != null ? configManager.getDatabaseConfig().type().name() : "SQLITE";
        boolean botConnected = (event.getJDA().getStatus() == JDA.Status.CONNECTED);
        boolean guildConnected = (event.getGuild() != null && event.getGuild().isLoaded());
        // With no config manager this is false. The default of true only applies when the config
        // exists but lacks `sync.enabled`.
        boolean syncEnabled = configManager != null && configManager.getMainConfig().getBoolean("sync.enabled", true);

        int count = 0;
        if (databaseManager != null) {
            try {
                // Any failure of the count, including one wrapped by `join()`, is swallowed and
                // leaves the count at 0, so the status embed still gets sent.
                count = databaseManager.getRepositoryManager().getLinkedPlayerRepository().countAll().join();
            } catch (Exception ignored) {
            }
        }

        MessageEmbed embed = DiscordEmbedFactory.createStatusEmbed(
                dbType, dbConnected, botConnected, guildConnected, count, syncEnabled);
        event.getHook().sendMessageEmbeds(embed).queue();
    }

    /**
     * Returns the trimmed config value, or the fallback when the config manager or its main config
     * is null or the value is null or blank. For example, "  " gives the fallback and " abc "
     * gives "abc".
     */
    private String getConfString(String path, String fallback) {
        if (configManager != null && configManager.getMainConfig() != null) {
            String val = configManager.getMainConfig().getString(path);
            if (val != null && !val.trim().isEmpty()) {
                return val.trim();
            }
        }
        return fallback;
    }

    /**
     * Splits milliseconds with integer division and drops leading zero units, down to minutes. For
     * example, 90,061,000 ms gives "1d 1h 1m 1s" and 125,000 ms gives "2m 5s". The largest
     * divisor, 86,400,000, still fits in an int.
     */
    private String formatUptime(long uptimeMs) {
        long seconds = (uptimeMs / 1000) % 60;
        long minutes = (uptimeMs / (1000 * 60)) % 60;
        long hours = (uptimeMs / (1000 * 60 * 60)) % 24;
        long days = uptimeMs / (1000 * 60 * 60 * 24);

        // Minutes and seconds are always printed, so an uptime under one minute such as 5,000 ms
        // shows as "0m 5s".
        if (days > 0) {
            return String.format("%dd %dh %dm %ds", days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, seconds);
        } else {
            return String.format("%dm %ds", minutes, seconds);
        }
    }
}
