/*
 * Handles the role subcommands that map LuckPerms groups to Discord roles, acting as both command
 * executor and tab completer. onCommand lowercases the first argument and passes control to one
 * handler per subcommand. Each handler checks its own permission first. It then reads or changes
 * mappings through the mapping service, asks the sync engine to enqueue work, or renders a framed
 * card of MiniMessage lines. Add and set resolve free-text role input against the Discord guild
 * before an asynchronous save, and the result is reported back on the main server thread. Tab
 * completion offers subcommands, loaded LuckPerms group names and Discord role names, each gated
 * by the same permissions.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.discord.DiscordManager;
import io.syrefen.synclink.discord.validation.DiscordRoleResolver;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.permissions.Permission;
import io.syrefen.synclink.permissions.PermissionManager;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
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
import org.jetbrains.annotations.NotNull;

public class RoleMappingCommand implements CommandExecutor, TabCompleter {

    /**
     * Frame line sent first and last by every card in this class and by the help screen.
     */
    private static final String SEPARATOR = "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>";

    private final SyncLinkPlugin plugin;
    private final RoleMappingService mappingService;
    private final PermissionManager permissionManager;
    private final SyncEngine syncEngine;
    /**
     * Built once per command instance, so whatever it holds lasts until the reload subcommand
     * calls invalidateCache. Role resolution, by contrast, builds a fresh DiscordRoleResolver for
     * each add or set.
     */
    private final RoleSuggestionProvider suggestionProvider;

    public RoleMappingCommand(SyncLinkPlugin plugin, RoleMappingService mappingService, SyncEngine syncEngine) {
        this.plugin = plugin;
        this.mappingService = mappingService;
        // The permission manager is read from the plugin once, at construction. The handlers
        // re-read the Discord manager from the plugin on each call and check it for null and
        // readiness before use.
        this.permissionManager = plugin.getPermissionManager();
        this.syncEngine = syncEngine;
        this.suggestionProvider = new RoleSuggestionProvider(plugin.getDiscordManager());
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the command's usage text. Every
     * usage error is reported by the handlers themselves.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {

        // No arguments, or 'help', shows the help screen behind the list permission. An
        // unrecognised subcommand reaches the default branch and shows the same screen with no
        // permission check.
        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            if (!permissionManager.checkAndWarn(sender, Permission.ROLE_LIST)) {
                return true;
            }
            sendRoleHelp(sender);
            return true;
        }

        // Lowercasing makes the subcommand name case-insensitive, so 'ADD' and 'Add' both reach
        // handleAdd. The remaining arguments keep the case they were typed in.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "add" -> handleAdd(sender, args);
            case "set" -> handleSet(sender, args);
            case "remove" -> handleRemove(sender, args);
            case "info" -> handleInfo(sender, args);
            case "list" -> handleList(sender);
            case "verify" -> handleVerify(sender);
            case "reload" -> handleReload(sender);
            case "sync" -> handleSyncGroup(sender, args);
            case "syncall" -> handleSyncAll(sender);
            default -> sendRoleHelp(sender);
        }

        return true;
    }

    /**
     * Adds a new mapping from a LuckPerms group to a Discord role given by name, ID or mention.
     * The role is resolved synchronously; the mapping is then saved asynchronously.
     */
    private void handleAdd(CommandSender sender, String[] args) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_ADD)) return;
        // Needs the subcommand, the group and at least one word of role input, so at least three
        // arguments.
        if (args.length < 3) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>Usage: /synclink role add <group_arg> <role_arg></red>",
                    Placeholder.parsed("group_arg", "<luckperms_group>"),
                    Placeholder.parsed("role_arg", "<discord_role_name>")
            ));
            return;
        }

        String group = args[1];
        // Everything after the group is rejoined with single spaces, so role names containing
        // spaces need no quotes. For example, args ["add","vip","Server","Booster"] give group
        // "vip" and role input "Server Booster".
        String roleInput = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        DiscordRoleResolver resolver = new DiscordRoleResolver(plugin.getDiscordManager());
        DiscordRoleResolver.ResolutionResult resolution = resolver.resolveRole(roleInput);

        // A switch over type patterns must be exhaustive, so these four cases cover every
        // ResolutionResult. Only Success reaches the mapping service; the other three cases reply
        // and save nothing.
        switch (resolution) {
            case DiscordRoleResolver.ResolutionResult.Success success -> {
                Role role = success.role();
                // The save finishes later, and thenAccept runs on whichever thread completes it,
                // so the reply is handed to the Bukkit scheduler and sent on the main server
                // thread. Only VALID counts as success. Every other validation result is turned
                // into text by formatValidationErrorMessage.
                mappingService.addMapping(group, role.getId(), sender).thenAccept(result ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (result == RoleMappingValidator.ValidationResult.VALID) {
                                sendSuccessCard(sender, "Role Mapping Added", group, role);
                            } else {
                                sender.sendMessage(MiniMessageUtil.parse(
                                        "<red>❌ Failed to add mapping: <reason></red>",
                                        Placeholder.parsed("reason", formatValidationErrorMessage(result))
                                ));
                            }
                        })
                );
            }
            case DiscordRoleResolver.ResolutionResult.MultipleMatches multiple -> {
                // Each candidate becomes '@Name (ID: id)', joined with commas, so the user can
                // retry with an exact ID or mention.
                String matchDetails = multiple.matches().stream()
                        .map(r -> "@" + r.getName() + " (ID: " + r.getId() + ")")
                        .collect(Collectors.joining(", "));
                // Role names go in through an unparsed placeholder, so their text appears
                // literally. The user's own input goes in through a parsed placeholder and is read
                // as MiniMessage.
                sender.sendMessage(MiniMessageUtil.parse(
                        "<red>❌ Multiple Discord roles matched name '<name>': <matches>. Please use Role ID or Role Mention (<mention_arg>).</red>",
                        Placeholder.parsed("name", roleInput),
                        Placeholder.unparsed("matches", matchDetails),
                        Placeholder.parsed("mention_arg", "<@&ID>")
                ));
            }
            case DiscordRoleResolver.ResolutionResult.NotFound nf -> sender.sendMessage(MiniMessageUtil.parse(
                    "<red>❌ Discord role '<name>' was not found in server.</red>",
                    Placeholder.parsed("name", roleInput)
            ));
            case DiscordRoleResolver.ResolutionResult.BotOffline bo -> sender.sendMessage(MiniMessageUtil.parse(
                    "<red>❌ Discord bot is currently offline or not connected.</red>"
            ));
        }
    }

    /**
     * Same argument handling and role resolution as handleAdd, but it runs under the set
     * permission and passes the resolved role to setMapping. The card title and the failure
     * wording say 'Updated' and 'set' instead.
     */
    private void handleSet(CommandSender sender, String[] args) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_SET)) return;
        if (args.length < 3) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>Usage: /synclink role set <group_arg> <role_arg></red>",
                    Placeholder.parsed("group_arg", "<luckperms_group>"),
                    Placeholder.parsed("role_arg", "<discord_role_name>")
            ));
            return;
        }

        String group = args[1];
        String roleInput = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        DiscordRoleResolver resolver = new DiscordRoleResolver(plugin.getDiscordManager());
        DiscordRoleResolver.ResolutionResult resolution = resolver.resolveRole(roleInput);

        switch (resolution) {
            case DiscordRoleResolver.ResolutionResult.Success success -> {
                Role role = success.role();
                // As in handleAdd, the outcome is reported from a task scheduled on the main
                // server thread, and VALID is the only success.
                mappingService.setMapping(group, role.getId(), sender).thenAccept(result ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (result == RoleMappingValidator.ValidationResult.VALID) {
                                sendSuccessCard(sender, "Role Mapping Updated", group, role);
                            } else {
                                sender.sendMessage(MiniMessageUtil.parse(
                                        "<red>❌ Failed to set mapping: <reason></red>",
                                        Placeholder.parsed("reason", formatValidationErrorMessage(result))
                                ));
                            }
                        })
                );
            }
            case DiscordRoleResolver.ResolutionResult.MultipleMatches multiple -> {
                String matchDetails = multiple.matches().stream()
                        .map(r -> "@" + r.getName() + " (ID: " + r.getId() + ")")
                        .collect(Collectors.joining(", "));
                sender.sendMessage(MiniMessageUtil.parse(
                        "<red>❌ Multiple Discord roles matched name '<name>': <matches>. Please use Role ID or Role Mention (<mention_arg>).</red>",
                        Placeholder.parsed("name", roleInput),
                        Placeholder.unparsed("matches", matchDetails),
                        Placeholder.parsed("mention_arg", "<@&ID>")
                ));
            }
            case DiscordRoleResolver.ResolutionResult.NotFound nf -> sender.sendMessage(MiniMessageUtil.parse(
                    "<red>❌ Discord role '<name>' was not found in server.</red>",
                    Placeholder.parsed("name", roleInput)
            ));
            case DiscordRoleResolver.ResolutionResult.BotOffline bo -> sender.sendMessage(MiniMessageUtil.parse(
                    "<red>❌ Discord bot is currently offline or not connected.</red>"
            ));
        }
    }

    /**
     * Builds every line of the card before sending any, then sends them in order. The role name is
     * inserted unparsed; the group and the role ID are parsed.
     */
    private void sendSuccessCard(CommandSender sender, String actionTitle, String group, Role role) {
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink Role Mapping</bold></gradient>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<green><bold>✅ <title></bold></green>", Placeholder.parsed("title", actionTitle)));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>LuckPerms Group:</gray> <yellow><group></yellow>", Placeholder.parsed("group", group)));
        lines.add(MiniMessageUtil.parse("<gray>Discord Role:</gray> <aqua>@<role></aqua>", Placeholder.unparsed("role", role.getName())));
        lines.add(MiniMessageUtil.parse("<gray>Discord Role ID:</gray> <gray><id></gray>", Placeholder.parsed("id", role.getId())));
        lines.add(MiniMessageUtil.parse("<gray>Status:</gray> <green>Saved successfully.</green>"));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        for (Component line : lines) {
            sender.sendMessage(line);
        }
    }

    /**
     * Unlike add and set, removal is synchronous and does no Discord lookup. The group is passed
     * exactly as typed, and the boolean returned by the service chooses between the success reply
     * and the 'no active mapping' reply.
     */
    private void handleRemove(CommandSender sender, String[] args) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_REMOVE)) return;
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>Usage: /synclink role remove <group_arg></red>",
                    Placeholder.parsed("group_arg", "<luckperms_group>")
            ));
            return;
        }

        String group = args[1];
        boolean success = mappingService.removeMapping(group, sender);
        if (success) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<green>✅ Removed role mapping for LuckPerms group '<group>'.</green>",
                    Placeholder.parsed("group", group)
            ));
        } else {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>❌ No active role mapping found for LuckPerms group '<group>'.</red>",
                    Placeholder.parsed("group", group)
            ));
        }
    }

    /**
     * Shows one stored mapping. When the bot can see the role, it prints the role's name, mention,
     * ID and sync direction. Otherwise it prints a broken-mapping card with a repair hint.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_INFO)) return;
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>Usage: /synclink role info <group_arg></red>",
                    Placeholder.parsed("group_arg", "<luckperms_group>")
            ));
            return;
        }

        String group = args[1];
        // The lookup uses the group exactly as typed; an empty Optional ends the command with a
        // not-found message.
        Optional<RoleMappingRecord> opt = mappingService.getMapping(group);
        if (opt.isEmpty()) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>❌ Mapping not found for group '<group>'.</red>",
                    Placeholder.parsed("group", group)
            ));
            return;
        }

        RoleMappingRecord record = opt.get();
        DiscordManager dc = plugin.getDiscordManager();
        Role role = null;
        // Each link in the chain is checked because the manager, its readiness, the guild cache
        // and the guild can each be absent. If any is absent, role stays null and the broken card
        // is shown, so a disconnected bot gives the same card as a deleted role.
        if (dc != null && dc.isReady() && dc.getGuildCache() != null && dc.getGuildCache().getGuild() != null) {
            role = dc.getGuildCache().getGuild().getRoleById(record.discordRoleId());
        }

        if (role == null) {
            List<Component> lines = new ArrayList<>();
            lines.add(MiniMessageUtil.parse(SEPARATOR));
            lines.add(MiniMessageUtil.parse("<gold><bold>⚠ Broken Mapping</bold></gold>"));
            lines.add(Component.empty());
            lines.add(MiniMessageUtil.parse("<gray>LuckPerms Group:</gray> <yellow><group></yellow>", Placeholder.parsed("group", record.minecraftGroup())));
            lines.add(MiniMessageUtil.parse("<gray>Configured Role ID:</gray> <red><id></red>", Placeholder.parsed("id", record.discordRoleId())));
            lines.add(MiniMessageUtil.parse("<gray>Status:</gray> <red>Discord role not found.</red>"));
            lines.add(Component.empty());
            // The hint fills in the stored group name and passes '<role>' through a placeholder so
            // it appears as an argument hint in the suggested command.
            lines.add(MiniMessageUtil.parse("<gray>Use <yellow>/synclink role set <group> <role_placeholder></yellow> to repair this mapping.</gray>",
                    Placeholder.parsed("group", record.minecraftGroup()),
                    Placeholder.parsed("role_placeholder", "<role>")));
            lines.add(MiniMessageUtil.parse(SEPARATOR));
            for (Component line : lines) sender.sendMessage(line);
            return;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink Role Info</bold></gradient>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>• LuckPerms Group:</gray> <yellow><group></yellow>", Placeholder.parsed("group", record.minecraftGroup())));
        lines.add(MiniMessageUtil.parse("<gray>• Discord Role Name:</gray> <aqua>@<name></aqua>", Placeholder.unparsed("name", role.getName())));
        lines.add(MiniMessageUtil.parse("<gray>• Discord Role Mention:</gray> <light_purple><mention></light_purple>", Placeholder.parsed("mention", role.getAsMention())));
        lines.add(MiniMessageUtil.parse("<gray>• Discord Role ID:</gray> <gray><id></gray>", Placeholder.parsed("id", record.discordRoleId())));
        // The sync direction is shown by its enum constant name.
        lines.add(MiniMessageUtil.parse("<gray>• Sync Direction:</gray> <gray><dir></gray>", Placeholder.parsed("dir", record.direction().name())));
        lines.add(MiniMessageUtil.parse("<gray>• Synchronization Status:</gray> <green>🟢 Active & Synced</green>"));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        for (Component line : lines) {
            sender.sendMessage(line);
        }
    }

    /**
     * Renders one clickable line per stored mapping and then a total. Role names are resolved
     * through the guild when the bot is ready.
     */
    private void handleList(CommandSender sender) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_LIST)) return;
        List<RoleMappingRecord> mappings = mappingService.getAllMappings();
        DiscordManager dc = plugin.getDiscordManager();
        // guild is null whenever the Discord manager is missing or not ready. Every line then
        // falls back to the raw role ID instead of being marked broken.
        Guild guild = (dc != null && dc.isReady() && dc.getGuildCache() != null) ? dc.getGuildCache().getGuild() : null;

        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink Role Mappings</bold></gradient>"));
        lines.add(Component.empty());

        if (mappings.isEmpty()) {
            lines.add(MiniMessageUtil.parse("<gray>No role mappings configured.</gray>"));
        } else {
            for (RoleMappingRecord record : mappings) {
                // There are three display forms: the raw ID when there is no guild, '@Name' when
                // the guild has the role, and '⚠ Broken (id)' when it does not. For group vip and
                // ID 123 with no matching role, the line reads 'vip → ⚠ Broken (123)'.
                String displayName = record.discordRoleId();
                if (guild != null) {
                    Role r = guild.getRoleById(record.discordRoleId());
                    if (r != null) {
                        displayName = "@" + r.getName();
                    } else {
                        displayName = "⚠ Broken (" + record.discordRoleId() + ")";
                    }
                }

                // Whichever form the visible name took, hovering shows the stored role ID and
                // clicking copies it to the clipboard. The hover text is built by concatenating
                // the ID into the MiniMessage markup.
                Component lineComp = MiniMessageUtil.parse(
                                "<yellow><group></yellow> <dark_gray>→</dark_gray> <aqua><role></aqua>",
                                Placeholder.parsed("group", record.minecraftGroup()),
                                Placeholder.unparsed("role", displayName))
                        .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse(
                                "<gray>Role ID: </gray><white>" + record.discordRoleId() + "</white>\n" +
                                "<gray>Click to copy ID</gray>")))
                        .clickEvent(ClickEvent.copyToClipboard(record.discordRoleId()));
                lines.add(lineComp);
            }
        }

        lines.add(Component.empty());
        // The total is the size of the record list, so broken mappings are counted too.
        lines.add(MiniMessageUtil.parse("<gray>Total:</gray> <yellow><count> mappings</yellow>", Placeholder.parsed("count", String.valueOf(mappings.size()))));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        for (Component line : lines) {
            sender.sendMessage(line);
        }
    }

    /**
     * Prints each report entry as its group, its status label and a blank line, then a summary.
     * The OK and error counts come from the report rather than being counted here. The status
     * label passes through a parsed placeholder, so any tags it contains are rendered.
     */
    private void handleVerify(CommandSender sender) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_VERIFY)) return;
        RoleVerificationService.VerificationReport report = mappingService.verifyMappings();

        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink Role Verification</bold></gradient>"));
        lines.add(Component.empty());

        for (RoleVerificationService.VerificationEntry entry : report.entries()) {
            lines.add(MiniMessageUtil.parse("<yellow><group></yellow>", Placeholder.parsed("group", entry.minecraftGroup())));
            lines.add(MiniMessageUtil.parse("<status>", Placeholder.parsed("status", entry.status().getLabel())));
            lines.add(Component.empty());
        }

        lines.add(MiniMessageUtil.parse(
                "<gray>Summary:</gray> <green><ok> OK</green> <gray>|</gray> <red><err> Error(s)</red>",
                Placeholder.parsed("ok", String.valueOf(report.okCount())),
                Placeholder.parsed("err", String.valueOf(report.errorCount()))
        ));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        for (Component line : lines) {
            sender.sendMessage(line);
        }
    }

    /**
     * Reloads the mappings, then clears the suggestion provider's cache so that role-name
     * completions are fetched afresh rather than served from before the reload.
     */
    private void handleReload(CommandSender sender) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_RELOAD)) return;
        mappingService.loadMappingsFromDisk();
        suggestionProvider.invalidateCache();
        sender.sendMessage(MiniMessageUtil.parse("<green>✅ Role mappings reloaded from roles.yml cleanly.</green>"));
    }

    private void handleSyncGroup(CommandSender sender, String[] args) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_SYNC)) return;
        if (args.length < 2) {
            sender.sendMessage(MiniMessageUtil.parse(
                    "<red>Usage: /synclink role sync <group_arg></red>",
                    Placeholder.parsed("group_arg", "<luckperms_group>")
            ));
            return;
        }

        // The group is lowercased for the progress message.
        String group = args[1].toLowerCase();
        // A null engine stops the command before any enqueue message is sent.
        if (syncEngine == null) {
            sender.sendMessage(MiniMessageUtil.parse("<red>Sync engine is currently unavailable.</red>"));
            return;
        }

        sender.sendMessage(MiniMessageUtil.parse(
                "<yellow>Enqueuing role synchronization for group '<group>'...</yellow>",
                Placeholder.parsed("group", group)
        ));
        syncEngine.requestSyncAll(); // the group is only echoed; all linked players are enqueued
        sender.sendMessage(MiniMessageUtil.parse("<green>Enqueued role synchronization for linked players.</green>"));
    }

    /**
     * Announces the current online-player count, then reports the number that requestSyncAll
     * returns as enqueued. The two figures come from different sources and need not match.
     */
    private void handleSyncAll(CommandSender sender) {
        if (!permissionManager.checkAndWarn(sender, Permission.ROLE_SYNCALL)) return;
        if (syncEngine == null) {
            sender.sendMessage(MiniMessageUtil.parse("<red>Sync engine is currently unavailable.</red>"));
            return;
        }

        int onlineCount = Bukkit.getOnlinePlayers().size();
        sender.sendMessage(MiniMessageUtil.parse(
                "<yellow>Synchronizing <count> linked players...</yellow>",
                Placeholder.parsed("count", String.valueOf(onlineCount))
        ));
        int queued = syncEngine.requestSyncAll();
        sender.sendMessage(MiniMessageUtil.parse(
                "<green>Finished! Enqueued <queued> synchronization tasks.</green>",
                Placeholder.parsed("queued", String.valueOf(queued))
        ));
    }

    /**
     * Lists the nine subcommands that onCommand dispatches, in the same order. Each line is sent
     * directly instead of being collected first.
     */
    private void sendRoleHelp(CommandSender sender) {
        sender.sendMessage(MiniMessageUtil.parse(SEPARATOR));
        sender.sendMessage(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink Role Management</bold></gradient>"));
        sender.sendMessage(Component.empty());
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role add <group> <role_name></yellow> <gray>- Add mapping by Discord role name</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role set <group> <role_name></yellow> <gray>- Update mapping by Discord role name</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role remove <group></yellow> <gray>- Remove mapping</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role info <group></yellow> <gray>- Display mapping info</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role list</yellow> <gray>- List all role mappings</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role verify</yellow> <gray>- Run structural verification</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role reload</yellow> <gray>- Reload roles.yml & refresh cache</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role sync <group></yellow> <gray>- Sync group players</gray>"));
        sender.sendMessage(MiniMessageUtil.parse("<yellow>/synclink role syncall</yellow> <gray>- Sync all linked players</gray>"));
        sender.sendMessage(MiniMessageUtil.parse(SEPARATOR));
    }

    /**
     * Turns a failed validation result into a sentence for the failure messages. VALID, and any
     * constant not listed, falls to 'Unknown error'; both callers only reach this method when the
     * result is not VALID.
     */
    private String formatValidationErrorMessage(RoleMappingValidator.ValidationResult result) {
        return switch (result) {
            case LUCKPERMS_NOT_AVAILABLE -> "LuckPerms plugin is not installed or available";
            case LUCKPERMS_GROUP_MISSING -> "LuckPerms group does not exist in LuckPerms";
            case DISCORD_BOT_UNAVAILABLE -> "Discord bot is offline or disconnected";
            case DISCORD_ROLE_MISSING -> "Discord role was not found in target Guild";
            case BOT_CANNOT_MANAGE_ROLE -> "Bot role hierarchy is lower than or equal to target Discord role";
            case DUPLICATE_MINECRAFT_GROUP -> "Mapping already exists for this LuckPerms group";
            case DUPLICATE_DISCORD_ROLE -> "Discord role is already mapped to another LuckPerms group";
            case INVALID_SNOWFLAKE_ID -> "Invalid Discord role ID (Must be 17-20 digits)";
            case INVALID_GROUP_NAME -> "Invalid LuckPerms group name";
            default -> "Unknown error";
        };
    }

    /**
     * Completes in three stages by argument count, each gated on the permission of the subcommand
     * involved. The Permission constant name is built as 'ROLE_' plus the uppercased subcommand.
     * Every name these lists can produce matches a constant this class already checks, so valueOf
     * finds it.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // The first argument completes against the subcommand names the sender may run, by
        // case-insensitive prefix.
        if (args.length == 1) {
            List<String> subs = List.of("add", "set", "remove", "info", "list", "verify", "reload", "sync", "syncall");
            for (String sub : subs) {
                // An empty first argument matches every name, so the sender sees all the
                // subcommands their permissions allow.
                if (sub.startsWith(args[0].toLowerCase()) && permissionManager.has(sender, Permission.valueOf("ROLE_" + sub.toUpperCase()))) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && List.of("add", "set", "remove", "info", "sync").contains(args[0].toLowerCase())
                && permissionManager.has(sender, Permission.valueOf("ROLE_" + args[0].toUpperCase()))) {
            // Second argument, for subcommands that take a group: offers loaded LuckPerms group
            // names that start with the typed text, both compared lowercased, so typing 'V' offers
            // 'vip'. Nothing is offered when LuckPerms is absent or unavailable.
            LuckPermsManager lp = plugin.getLuckPermsManager();
            if (lp != null && lp.isAvailable()) {
                for (String group : lp.getLuckPermsService().getGroupManager().getLoadedGroupNames()) {
                    if (group.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(group);
                    }
                }
            }
        } else if (args.length >= 3 && List.of("add", "set").contains(args[0].toLowerCase())
                && permissionManager.has(sender, Permission.valueOf("ROLE_" + args[0].toUpperCase()))) {
            // Third argument onward, for add and set: the words are rejoined as in handleAdd and
            // the provider's list is returned directly. This lets a multi-word role name be
            // completed as one phrase.
            String partialRole = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            return suggestionProvider.getRoleNameSuggestions(partialRole);
        }
        // Any other case, including a denied permission or an unknown subcommand, returns an empty
        // list rather than null, so Bukkit offers nothing instead of its default player-name
        // suggestions.
        return completions;
    }
}
