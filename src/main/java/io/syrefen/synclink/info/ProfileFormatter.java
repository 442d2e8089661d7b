/*
 * Builds the chat lines, as Adventure Components, for three player screens: the full profile of a
 * linked account, a guide for players who are not linked, and a shorter whois summary. Each method
 * fills a new list with a separator, a gradient title, labelled lines built from MiniMessage
 * templates with named placeholders and empty spacer lines, then ends with the same separator. The
 * only shared state is the static DATE_FORMAT, which renders the linkedAt, lastSync and lastSeen
 * timestamps. If the LuckPerms details or a Discord role string is null, a fixed text is shown in
 * its place, but the LinkedPlayer and its username, UUID, Discord ID and linkedAt are used without
 * null checks.
 */
package io.syrefen.synclink.info;

import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;
import io.syrefen.synclink.utils.MiniMessageUtil;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Holds no per-instance state, so one instance can serve any number of calls.
 */
public class ProfileFormatter {
    /**
     * DateTimeFormatter is immutable, so this instance is safe to share between threads. The
     * pattern labels times as UTC, so they are formatted in UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    /**
     * Builds five headed sections (Minecraft, Discord, LuckPerms Ranks, Discord Roles,
     * Synchronization), each followed by an empty line. The player must be non-null, with a
     * non-null UUID and linkedAt. The other four arguments may be null.
     */
    public List<Component> formatProfile(LinkedPlayer player, LuckPermsUserDetails lpDetails, 
                                          String highestDiscordRole, String syncedRolesStr, String syncDirection) {
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>👤 SyncLink Player Profile</bold></gradient>"));
        lines.add(Component.empty());

        // Minecraft Account
        lines.add(MiniMessageUtil.parse("<yellow><bold>Minecraft</bold></yellow>"));
        lines.add(MiniMessageUtil.parse("<gray>• Username: <white><name></white></gray>", Placeholder.parsed("name", player.minecraftUsername())));
        
        // The click copies the raw UUID string to the clipboard, not the styled text, and the
        // hover tooltip tells the viewer this.
        Component uuidComp = MiniMessageUtil.parse("<gray>• UUID: <gold><uuid></gold></gray>", Placeholder.parsed("uuid", player.uuid().toString()))
                .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Click to copy UUID</yellow>")))
                .clickEvent(ClickEvent.copyToClipboard(player.uuid().toString()));
        lines.add(uuidComp);
        lines.add(Component.empty());

        // Discord Account
        lines.add(MiniMessageUtil.parse("<yellow><bold>Discord</bold></yellow>"));
        // An unparsed placeholder inserts the Discord username as literal text, so angle brackets
        // in it are shown rather than read as tags.
        lines.add(MiniMessageUtil.parse("<gray>• Username: <white><tag></white></gray>", Placeholder.unparsed("tag", player.discordUsername())));
        lines.add(MiniMessageUtil.parse("<gray>• Discord ID: <aqua><id></aqua></gray>", Placeholder.parsed("id", player.discordId())));
        // toInstant turns the stored link time into an Instant, and DATE_FORMAT prints it as
        // year-month-day and 24-hour time in UTC, followed by the literal text UTC.
        lines.add(MiniMessageUtil.parse("<gray>• Linked Since: <white><date></white></gray>", Placeholder.parsed("date", DATE_FORMAT.format(player.linkedAt().toInstant()))));
        lines.add(Component.empty());

        // LuckPerms Ranks
        lines.add(MiniMessageUtil.parse("<yellow><bold>LuckPerms Ranks</bold></yellow>"));
        // Without LuckPerms details the rank reads "default". primaryGroup itself is not checked
        // for null here.
        lines.add(MiniMessageUtil.parse("<gray>• Primary Rank: <green><rank></green></gray>", Placeholder.parsed("rank", lpDetails != null ? lpDetails.primaryGroup() : "default")));
        // A null lpDetails or an empty list both give "None". A list of "vip" and "builder" is
        // shown as "vip, builder".
        String additional = lpDetails != null && !lpDetails.additionalGroups().isEmpty() ? String.join(", ", lpDetails.additionalGroups()) : "None";
        lines.add(MiniMessageUtil.parse("<gray>• Additional Groups: <white><add></white></gray>", Placeholder.parsed("add", additional)));
        
        // Unlike the additional groups, an empty or missing inherited list falls back to
        // "default", the same text the primary rank uses.
        String inherited = lpDetails != null && !lpDetails.inheritedGroups().isEmpty() ? String.join(", ", lpDetails.inheritedGroups()) : "default";
        lines.add(MiniMessageUtil.parse("<gray>• Inherited Groups: <white><inh></white></gray>", Placeholder.parsed("inh", inherited)));
        // The prefix line is added only for a non-null, non-empty prefix, so this section has
        // three or four lines.
        if (lpDetails != null && lpDetails.prefix() != null && !lpDetails.prefix().isEmpty()) {
            lines.add(MiniMessageUtil.parse("<gray>• Prefix: <white><prefix></white></gray>", Placeholder.parsed("prefix", lpDetails.prefix())));
        }
        lines.add(Component.empty());

        // Discord Roles
        lines.add(MiniMessageUtil.parse("<yellow><bold>Discord Roles</bold></yellow>"));
        // Null role strings show as "None". Both role values use unparsed placeholders, so any
        // tags in them appear as plain text.
        lines.add(MiniMessageUtil.parse("<gray>• Highest Role: <light_purple><role></light_purple></gray>", Placeholder.unparsed("role", highestDiscordRole != null ? highestDiscordRole : "None")));
        lines.add(MiniMessageUtil.parse("<gray>• Synced Roles: <white><roles></white></gray>", Placeholder.unparsed("roles", syncedRolesStr != null ? syncedRolesStr : "None")));
        lines.add(Component.empty());

        // Synchronization
        lines.add(MiniMessageUtil.parse("<yellow><bold>Synchronization</bold></yellow>"));
        // This status is fixed text. The method reads no synchronization state to choose it.
        lines.add(MiniMessageUtil.parse("<gray>• Status: <green>🟢 Active</green></gray>"));
        // A null direction is shown as "BOTH".
        lines.add(MiniMessageUtil.parse("<gray>• Direction: <aqua><dir></aqua></gray>", Placeholder.parsed("dir", syncDirection != null ? syncDirection : "BOTH")));
        
        // A player who has never synced has a null lastSync, which is shown as "Never" instead of
        // a formatted time.
        String lastSync = player.lastSync() != null ? DATE_FORMAT.format(player.lastSync().toInstant()) : "Never";
        lines.add(MiniMessageUtil.parse("<gray>• Last Sync: <white><last></white></gray>", Placeholder.parsed("last", lastSync)));
        lines.add(MiniMessageUtil.parse("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"));

        return lines;
    }

    /**
     * Takes no input, so every call returns the same lines.
     */
    public List<Component> formatUnlinkedGuide() {
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink • Account Linking</bold></gradient>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<yellow>❌ Your account is currently not linked to Discord.</yellow>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>Linking your account synchronizes your server ranks and Discord roles.</gray>"));
        lines.add(Component.empty());
        // Clicking the button makes the viewing client run /link. The hover text explains the
        // action.
        Component linkBtn = MiniMessageUtil.parse("<green><bold>[🔗 Click here to generate linking code]</bold></green>")
                .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Click to generate verification code</yellow>")))
                .clickEvent(ClickEvent.runCommand("/link"));
        lines.add(linkBtn);
        lines.add(MiniMessageUtil.parse("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"));
        return lines;
    }

    /**
     * Uses a flatter layout than formatProfile, with no section headings. It adds online status
     * and last login, and shows the inherited groups as all LuckPerms groups.
     */
    public List<Component> formatWhois(LinkedPlayer player, LuckPermsUserDetails lpDetails, 
                                        String highestDiscordRole, String allDiscordRolesStr, boolean isOnline) {
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"));
        lines.add(MiniMessageUtil.parse("<gradient:#F1C40F:#E67E22><bold>🔍 SyncLink Whois: <player></bold></gradient>", Placeholder.parsed("player", player.minecraftUsername())));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>Minecraft Username: <white><name></white></gray>", Placeholder.parsed("name", player.minecraftUsername())));
        lines.add(MiniMessageUtil.parse("<gray>UUID: <gold><uuid></gold></gray>", Placeholder.parsed("uuid", player.uuid().toString())));
        
        // The chosen value carries its own color tags, so the template only supplies the gray
        // label.
        String onlineStatus = isOnline ? "<green>🟢 Online</green>" : "<red>🔴 Offline</red>";
        // A parsed placeholder is needed here so the green or red tags inside onlineStatus render
        // as colors and are not shown as text.
        lines.add(MiniMessageUtil.parse("<gray>Online Status: <status></gray>", Placeholder.parsed("status", onlineStatus)));
        lines.add(Component.empty());

        lines.add(MiniMessageUtil.parse("<gray>Discord Username: <white><tag></white></gray>", Placeholder.unparsed("tag", player.discordUsername())));
        lines.add(MiniMessageUtil.parse("<gray>Discord ID: <aqua><id></aqua></gray>", Placeholder.parsed("id", player.discordId())));
        lines.add(MiniMessageUtil.parse("<gray>Linked Since: <white><date></white></gray>", Placeholder.parsed("date", DATE_FORMAT.format(player.linkedAt().toInstant()))));
        lines.add(Component.empty());

        lines.add(MiniMessageUtil.parse("<gray>LuckPerms Primary Rank: <green><rank></green></gray>", Placeholder.parsed("rank", lpDetails != null ? lpDetails.primaryGroup() : "default")));
        
        // "All groups" is taken from inheritedGroups alone. Additional groups are not joined in,
        // and a missing or empty list reads "default".
        String allLp = lpDetails != null && !lpDetails.inheritedGroups().isEmpty() ? String.join(", ", lpDetails.inheritedGroups()) : "default";
        
        lines.add(MiniMessageUtil.parse("<gray>All LuckPerms Groups: <white><groups></white></gray>", Placeholder.parsed("groups", allLp)));
        lines.add(Component.empty());

        lines.add(MiniMessageUtil.parse("<gray>Highest Discord Role: <light_purple><role></light_purple></gray>", Placeholder.unparsed("role", highestDiscordRole != null ? highestDiscordRole : "None")));
        lines.add(MiniMessageUtil.parse("<gray>All Discord Roles: <white><roles></white></gray>", Placeholder.unparsed("roles", allDiscordRolesStr != null ? allDiscordRolesStr : "None")));
        lines.add(Component.empty());

        String lastSync = player.lastSync() != null ? DATE_FORMAT.format(player.lastSync().toInstant()) : "Never";
        // lastSeen follows the same null rule as lastSync: null becomes "Never".
        String lastSeen = player.lastSeen() != null ? DATE_FORMAT.format(player.lastSeen().toInstant()) : "Never";
        lines.add(MiniMessageUtil.parse("<gray>Last Sync: <white><last></white></gray>", Placeholder.parsed("last", lastSync)));
        lines.add(MiniMessageUtil.parse("<gray>Last Login: <white><seen></white></gray>", Placeholder.parsed("seen", lastSeen)));
        lines.add(MiniMessageUtil.parse("<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"));

        return lines;
    }
}
