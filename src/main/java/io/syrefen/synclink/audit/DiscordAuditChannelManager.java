package io.syrefen.synclink.audit;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.middleman.GuildMessageChannel;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Manages channel resolution, permission checking, and non-blocking dispatch of Audit Log messages to Discord.
 */
public class DiscordAuditChannelManager {

    private final PluginLogger logger;
    private final Map<LogCategory, GuildMessageChannel> categoryChannels;
    private GuildMessageChannel defaultAuditChannel;

    private volatile boolean ready = false;

    public DiscordAuditChannelManager(PluginLogger logger) {
        this.logger = logger;
        this.categoryChannels = new EnumMap<>(LogCategory.class);
    }

    /**
     * Validates target guild channel IDs and evaluates JDA permissions.
     *
     * @param jda         Connected JDA instance.
     * @param config      Reloaded immutable audit config.
     * @param targetGuild Fallback guild used if guild-id is empty.
     */
    public synchronized void validateAndInitialize(JDA jda, AuditConfig config, Guild targetGuild) {
        // State is cleared first so a failed or disabled reload leaves no stale channels in use.
        ready = false;
        defaultAuditChannel = null;
        categoryChannels.clear();

        // 1. Skip validation entirely if Discord Logging is explicitly disabled
        if (!config.discordLoggingEnabled()) {
            logger.debug("Discord audit log channel is disabled in config.yml (logging.discord.enabled = false).");
            return;
        }

        // 2. Ensure bot is connected
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            logger.warn("[Audit Warning] JDA is not connected. Discord audit channel initialization skipped.");
            return;
        }

        // 3. Resolve Guild scope
        // If guild-id is empty or a placeholder, fall back to targetGuild.
        String guildId = config.discordGuildId();
        // IDs beginning with "PASTE" are treated as unset placeholders and targetGuild is used
        // instead.
        Guild guild = (guildId != null && !guildId.trim().isEmpty() && !guildId.startsWith("PASTE"))
                ? jda.getGuildById(guildId)
                : targetGuild;

        if (guild == null) {
            logger.warn("[Audit Warning] Target Guild for Discord audit logging was NOT found! Channel validation skipped.");
            return;
        }

        // 4. Fetch Default Catch-All Channel
        String defaultChannelId = config.discordChannelId();
        // Only the exact placeholder is skipped here, unlike the prefix check on the guild ID.
        if (defaultChannelId != null && !defaultChannelId.trim().isEmpty() && !"PASTE_CHANNEL_ID".equals(defaultChannelId)) {
            TextChannel textChannel = guild.getTextChannelById(defaultChannelId);
            // A channel that exists but lacks view, send or embed permission is skipped, after a
            // warning.
            if (textChannel != null && validateChannelPermissions(guild, textChannel)) {
                defaultAuditChannel = textChannel;
                logger.info("Discord Default Audit Log Channel Initialized \u00bb #" + textChannel.getName() + " (" + defaultChannelId + ")");
            }
        }

        // 5. Fetch Category-Specific Channels
        if (config.categoryChannels() != null) {
            for (Map.Entry<LogCategory, String> entry : config.categoryChannels().entrySet()) {
                String chId = entry.getValue();
                if (chId != null && !chId.trim().isEmpty()) {
                    TextChannel catChannel = guild.getTextChannelById(chId);
                    if (catChannel != null && validateChannelPermissions(guild, catChannel)) {
                        categoryChannels.put(entry.getKey(), catChannel);
                        logger.info("Discord Category Audit Log Channel Initialized [" + entry.getKey().name() + "] \u00bb #" + catChannel.getName() + " (" + chId + ")");
                    }
                }
            }
        }

        // Ready when either the default channel or at least one category channel resolved.
        this.ready = (defaultAuditChannel != null) || !categoryChannels.isEmpty();
    }

    private boolean validateChannelPermissions(Guild guild, TextChannel channel) {
        boolean canView = guild.getSelfMember().hasPermission(channel, Permission.VIEW_CHANNEL);
        boolean canSend = guild.getSelfMember().hasPermission(channel, Permission.MESSAGE_SEND);
        boolean canEmbed = guild.getSelfMember().hasPermission(channel, Permission.MESSAGE_EMBED_LINKS);

        if (!canView || !canSend || !canEmbed) {
            logger.warn("[Audit Warning] Bot lacks required permissions in Discord log channel #" + channel.getName() + " (View: " + canView + ", Send: " + canSend + ", Embed: " + canEmbed + ").");
            return false;
        }
        return true;
    }

    /**
     * Dispatches an asynchronous, non-blocking JDA embed to the targeted audit channel.
     * Retries the send once on failure.
     *
     * @param category    Target event category.
     * @param title       Short descriptive title.
     * @param description Event details.
     * @param details     Named embed fields.
     */
    public synchronized void dispatchAuditEmbed(LogCategory category, String title, String description, Map<String, String> details) {
        // Synchronized with validateAndInitialize, so a dispatch never sees a partly rebuilt map.
        if (!ready) {
            return;
        }

        // Categories without their own channel fall back to the default; if neither exists the
        // event is dropped.
        GuildMessageChannel targetChannel = categoryChannels.get(category);
        if (targetChannel == null) {
            targetChannel = defaultAuditChannel;
        }

        if (targetChannel == null) {
            return;
        }

        // Make variable effectively final for JDA closure
        final GuildMessageChannel finalChannel = targetChannel;

        try {
            MessageEmbed embed = AuditEmbedFactory.createAuditEmbed(category, title, description, details);

            // Non-blocking send. Failures are only logged at debug level.
            finalChannel.sendMessageEmbeds(embed).queue(
                    null,
                    failure -> {
                        // Retry once
                        logger.debug("Failed to dispatch Discord audit embed to #" + finalChannel.getName() +
                                ". Retrying once: " + failure.getMessage());

                        // The same embed is resent once; a second failure is only logged, so the
                        // event is lost from Discord.
                        finalChannel.sendMessageEmbeds(embed).queue(
                                null,
                                retryFailure -> {
                                    logger.debug("Retry failed for Discord audit embed dispatch: " + retryFailure.getMessage());
                                }
                        );
                    }
            );
        } catch (Exception e) {
            // Covers embed build errors such as field limits; these are only visible when debug
            // logging is on.
            logger.debug("Error constructing or queueing Discord audit embed: " + e.getMessage());
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Stops dispatching before the bot shuts down; a send queued on a stopped JDA fails at once
     * and its failure would be logged, and so dispatched, again.
     */
    public void close() {
        ready = false;
    }
}
