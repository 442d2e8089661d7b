/*
 * Builds the Discord embeds the bot replies with for account linking, profiles, admin whois, help,
 * support links, ping and health status. Each public static method takes values the caller has
 * already looked up, substitutes fallbacks for some null inputs, and returns a finished
 * MessageEmbed without sending it or changing any state. The only shared pieces are the colour
 * constants and the UTC date formatter. Every embed gets a SyncLink footer plus the current time
 * as its timestamp.
 */
package io.syrefen.synclink.discord.embed;

import io.syrefen.synclink.database.entity.LinkedPlayer;
import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;

import java.awt.Color;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DiscordEmbedFactory {

    /**
     * Colours are picked by outcome: green for completed actions and a healthy status, blue for
     * neutral replies, red for failures and an unhealthy status, and gold only for the admin whois
     * embed.
     */
    private static final Color EMBED_COLOR_SUCCESS = new Color(87, 242, 135);
    private static final Color EMBED_COLOR_INFO = new Color(88, 101, 242);
    private static final Color EMBED_COLOR_ERROR = new Color(237, 66, 69);
    private static final Color EMBED_COLOR_GOLD = new Color(241, 196, 15);

    /**
     * The 'UTC' in the pattern is only literal text, so the formatter is set to UTC to make the
     * label accurate. DateTimeFormatter is immutable, so it is safe to share between threads.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    /**
     * The private constructor already blocks new from outside the class. The throw also stops
     * creation through reflection, so the class is used only through its static methods.
     */
    private DiscordEmbedFactory() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }

    public static MessageEmbed createLinkSuccessEmbed(String minecraftUsername, User discordUser) {
        // Discord's <t:…> timestamp markup expects whole seconds since the epoch. Integer division
        // drops the milliseconds, so 12345 ms becomes 12.
        long epochSeconds = System.currentTimeMillis() / 1000L;
        // A null user still yields an embed: the mention falls back to the word User and the tag
        // to Unknown, so neither the description nor the field shows null.
        String mention = discordUser != null ? discordUser.getAsMention() : "User";
        String tag = discordUser != null ? discordUser.getAsTag() : "Unknown";

        // The Linked At field uses the <t:seconds:F> markup, so each Discord client renders the
        // link time as a full date and time in the viewer's own zone. setTimestamp adds the same
        // moment beside the footer.
        return new EmbedBuilder()
                .setTitle("✅ Account Linked Successfully")
                .setColor(EMBED_COLOR_SUCCESS)
                .setDescription("Hey " + mention + ",\nYour Discord account has been linked with Minecraft player `" + minecraftUsername + "`.\nRole synchronization is now active.")
                .addField("Minecraft Player", "`" + minecraftUsername + "`", true)
                .addField("Discord User", "`" + tag + "`", true)
                .addField("Linked At", "<t:" + epochSeconds + ":F>", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Generic green embed. The check mark is prepended to the caller's title, so callers pass the
     * title without an icon.
     */
    public static MessageEmbed createSuccessEmbed(String title, String description) {
        return new EmbedBuilder()
                .setTitle("✅ " + title)
                .setColor(EMBED_COLOR_SUCCESS)
                .setDescription(description)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Expects a non-null player, whose username, UUID, Discord name and ID are read directly.
     * Every other argument may be null and gets a fallback. The status line always reads Active,
     * whatever the inputs.
     */
    public static MessageEmbed createProfileEmbed(LinkedPlayer player, LuckPermsUserDetails lpDetails, String highestRole, String syncedRoles, String totalRolesCount, String syncMode) {
        // Without LuckPerms details, the primary rank is shown as default.
        String primary = (lpDetails != null) ? lpDetails.primaryGroup() : "default";
        // Additional groups are joined with commas, so vip and builder become "vip, builder". A
        // null details object or an empty list shows None. Null role strings also show None, and a
        // null syncMode shows BOTH.
        String additional = (lpDetails != null && !lpDetails.additionalGroups().isEmpty()) ? String.join(", ", lpDetails.additionalGroups()) : "None";

        return new EmbedBuilder()
                .setTitle("👤 SyncLink Profile: " + player.minecraftUsername())
                .setColor(EMBED_COLOR_INFO)
                .addField("🎮 Minecraft", "**Username:** `" + player.minecraftUsername() + "`\n**UUID:** `" + player.uuid().toString() + "`", false)
                .addField("💬 Discord", "**Username:** `" + player.discordUsername() + "`\n**ID:** `" + player.discordId() + "`", false)
                .addField("🛡️ LuckPerms", "**Primary Rank:** `" + primary + "`\n**Additional Groups:** `" + additional + "`", false)
                .addField("🎭 Discord Roles", "**Highest Role:** `" + (highestRole != null ? highestRole : "None") + "`\n**Synced Roles:** `" + (syncedRoles != null ? syncedRoles : "None") + "`", false)
                .addField("🔄 Synchronization", "**Status:** `🟢 Active`\n**Direction:** `" + (syncMode != null ? syncMode : "BOTH") + "`", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Admin view of a linked player in gold. The player must be non-null, and isOnline only
     * switches the status text between a green Online and a red Offline label.
     */
    public static MessageEmbed createWhoisEmbed(LinkedPlayer player, LuckPermsUserDetails lpDetails, String highestRole, String allRolesStr, boolean isOnline) {
        String primary = (lpDetails != null) ? lpDetails.primaryGroup() : "default";
        // Uses the inherited groups rather than the additional ones shown by the profile embed. It
        // falls back to default, not None, when the details are missing or the list is empty.
        String allGroups = (lpDetails != null && !lpDetails.inheritedGroups().isEmpty()) ? String.join(", ", lpDetails.inheritedGroups()) : "default";
        // A missing last sync shows Never. Otherwise the instant is printed through DATE_FORMAT in
        // UTC, down to the second.
        String lastSyncStr = (player.lastSync() != null) ? DATE_FORMAT.format(player.lastSync().toInstant()) : "Never";

        // The Discord field writes the ID inside <@…>, which Discord renders as a clickable
        // mention of that user, followed by the stored username in code formatting.
        return new EmbedBuilder()
                .setTitle("🔍 Admin Whois: " + player.minecraftUsername())
                .setColor(EMBED_COLOR_GOLD)
                .addField("Minecraft Account", "**Username:** `" + player.minecraftUsername() + "`\n**UUID:** `" + player.uuid().toString() + "`\n**Status:** " + (isOnline ? "`🟢 Online`" : "`🔴 Offline`"), false)
                .addField("Discord Account", "**User:** <@" + player.discordId() + "> (`" + player.discordUsername() + "`)\n**ID:** `" + player.discordId() + "`", false)
                .addField("LuckPerms Ranks", "**Primary:** `" + primary + "`\n**All Groups:** `" + allGroups + "`", false)
                .addField("Discord Roles", "**Highest:** `" + (highestRole != null ? highestRole : "None") + "`\n**All Roles:** `" + (allRolesStr != null ? allRolesStr : "None") + "`", false)
                .addField("Synchronization", "**Status:** `🟢 Active`\n**Last Sync:** `" + lastSyncStr + "`", false)
                .setFooter("Powered by SyncLink • Admin Inspection")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Fixed text with no inputs. The code:XXXX in the guide is literal placeholder text for the
     * user to replace.
     */
    public static MessageEmbed createNotLinkedProfileEmbed() {
        return new EmbedBuilder()
                .setTitle("❌ Account Not Linked")
                .setColor(EMBED_COLOR_ERROR)
                .setDescription("Your Discord account is not linked to any Minecraft player.\n\n**Linking Guide:**\n" +
                        "1. Join our Minecraft server.\n" +
                        "2. Run `/link` in-game to generate a verification code.\n" +
                        "3. Run `/link code:XXXX` here in Discord!")
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Uses the blue info colour rather than green, and only the Minecraft username varies.
     */
    public static MessageEmbed createUnlinkSuccessEmbed(String minecraftUsername) {
        return new EmbedBuilder()
                .setTitle("🔓 Account Unlinked")
                .setColor(EMBED_COLOR_INFO)
                .setDescription("Your Discord account has been unlinked from Minecraft player `" + minecraftUsername + "`.")
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Red counterpart of createSuccessEmbed, with a cross prepended to the title.
     */
    public static MessageEmbed createErrorEmbed(String title, String description) {
        return new EmbedBuilder()
                .setTitle("❌ " + title)
                .setColor(EMBED_COLOR_ERROR)
                .setDescription(description)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Both URLs are placed into Markdown link syntax [text](url), which Discord shows as clickable
     * text. The version gets a v prefix, so 1.2.0 shows as v1.2.0, and a value already starting
     * with v would show it twice.
     */
    public static MessageEmbed createSupportEmbed(String supportUrl, String githubUrl, String developer, String version) {
        return new EmbedBuilder()
                .setTitle("💬 SyncLink Support")
                .setColor(EMBED_COLOR_INFO)
                .setDescription("Need assistance with SyncLink? Join our official support Discord or check out the GitHub repository.")
                .addField("Developer", "`" + developer + "`", true)
                .addField("Plugin Version", "`v" + version + "`", true)
                .addField("Links", "[Join Support Server](" + supportUrl + ") • [GitHub Repository](" + githubUrl + ")", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * The command list is literal text, so renaming, adding or removing a slash command does not
     * change it. The two fields separate commands for everyone from those marked Admin only.
     */
    public static MessageEmbed createHelpEmbed() {
        return new EmbedBuilder()
                .setTitle("📖 SyncLink Command Directory")
                .setColor(EMBED_COLOR_INFO)
                .addField("🌐 General Commands", "`/link <code>` - Link your account with Minecraft\n`/unlink` - Unlink your account from Minecraft\n`/profile` - View your linked profile & sync status\n`/sync` - Force sync your roles and ranks\n`/support` - Get support links and developer info\n`/privacy` - View data collection & privacy policy\n`/about` - View plugin version and details\n`/ping` - Check Discord bot latency\n`/invite` - Get support server invite link", false)
                .addField("👑 Administration Commands", "`/whois <user|minecraft>` - Inspect linked profile (Admin only)\n`/sync all` - Force sync all online players (Admin only)\n`/sync player <minecraft>` - Sync a specific player (Admin only)\n`/status` - View plugin health status report", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Same link and version handling as createSupportEmbed. All five fields are inline, so Discord
     * may lay them out side by side.
     */
    public static MessageEmbed createAboutEmbed(String githubUrl, String supportUrl, String developer, String version) {
        return new EmbedBuilder()
                .setTitle("🔗 SyncLink v" + version)
                .setColor(EMBED_COLOR_INFO)
                .setDescription("Secure Minecraft ↔ Discord account linking with automatic role synchronization.")
                .addField("Plugin Name", "`SyncLink`", true)
                .addField("Version", "`v" + version + "`", true)
                .addField("Developer", "`" + developer + "`", true)
                .addField("GitHub", "[View Repository](" + githubUrl + ")", true)
                .addField("Support", "[Join Support Server](" + supportUrl + ")", true)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Both pings are printed as given with an ms suffix, so callers pass milliseconds. Uptime and
     * guild name are shown as preformatted strings.
     */
    public static MessageEmbed createPingEmbed(long gatewayPing, long restPing, String uptimeFormatted, String guildName, String guildId, String version) {
        return new EmbedBuilder()
                .setTitle("🏓 SyncLink Bot Ping & Status")
                .setColor(EMBED_COLOR_INFO)
                .addField("Gateway Ping", "`" + gatewayPing + " ms`", true)
                .addField("REST API Ping", "`" + restPing + " ms`", true)
                .addField("Bot Uptime", "`" + uptimeFormatted + "`", true)
                .addField("Guild", "`" + guildName + "`", true)
                .addField("Plugin Version", "`v" + version + "`", true)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Wraps the invite address in a Markdown link, so only the words Click Here to Join are
     * visible.
     */
    public static MessageEmbed createInviteEmbed(String inviteUrl) {
        return new EmbedBuilder()
                .setTitle("🚀 Join Our Support Server")
                .setColor(EMBED_COLOR_INFO)
                .setDescription("Click below to join our Discord server for assistance and community updates.")
                .addField("Support Server Link", "[Click Here to Join](" + inviteUrl + ")", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Static privacy notice with no inputs. Its lists of stored and never-stored data are text
     * only and are not derived from what the database holds.
     */
    public static MessageEmbed createPrivacyEmbed() {
        return new EmbedBuilder()
                .setTitle("🔒 SyncLink Data Privacy & Transparency")
                .setColor(EMBED_COLOR_INFO)
                .setDescription("SyncLink respects your privacy. All player data is stored **100% locally** on the server owner's chosen database (SQLite, MySQL, or MariaDB). SyncLink **NEVER** uploads, transmits, or stores user information on Acme Labs servers.")
                .addField("✅ Minimum Stored Data", "• Minecraft UUID\n• Minecraft Username\n• Discord User ID\n• Discord Username\n• Link Timestamp", false)
                .addField("❌ Never Stored", "• Discord Bot Token\n• Passwords & Emails\n• IP Addresses\n• Chat Logs & Messages", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }

    /**
     * Shows one status field per input. dbType appears only when the database is connected, and
     * the Role Mapping field always reads Active.
     */
    public static MessageEmbed createStatusEmbed(String dbType, boolean dbConnected, boolean botConnected, boolean guildConnected, int accountLinksCount, boolean syncEnabled) {
        // Health needs the database, bot and guild all connected. syncEnabled is shown but does
        // not count, so all three true with sync off still gives green and Healthy, while any one
        // of the three false turns the colour red and the label Critical / Warning.
        boolean overallHealthy = dbConnected && botConnected && guildConnected;
        return new EmbedBuilder()
                .setTitle("📊 SyncLink System Health Status")
                .setColor(overallHealthy ? EMBED_COLOR_SUCCESS : EMBED_COLOR_ERROR)
                .addField("Database", dbConnected ? "🟢 Connected (" + dbType + ")" : "🔴 Disconnected", true)
                .addField("Discord Bot", botConnected ? "🟢 Connected" : "🔴 Disconnected", true)
                .addField("Guild Connection", guildConnected ? "🟢 Connected" : "🔴 Disconnected", true)
                .addField("Synchronization", syncEnabled ? "🟢 Active" : "🔴 Disabled", true)
                .addField("Role Mapping", "🟢 Active", true)
                .addField("Linked Accounts", "`" + accountLinksCount + "`", true)
                .addField("Overall Health", overallHealthy ? "🟢 Healthy" : "🔴 Critical / Warning", false)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant())
                .build();
    }
}
