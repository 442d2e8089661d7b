/*
 * Owns the Discord bot's lifecycle: connecting, loading the target guild, filling caches,
 * validating permissions and role hierarchy, registering slash commands and setting presence, then
 * tearing it down on close. The guild, member and role caches are created once in the constructor
 * and shared with the shutdown and reconnect managers and the event manager built in start, so all
 * of them see the same state. Collaborators for slash commands arrive later through the inject
 * methods. The ready flag is set only at the end of start and cleared in close, and isReady
 * combines it with live JDA and guild status.
 */
package io.syrefen.synclink.discord;

import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.database.DatabaseManager;
import io.syrefen.synclink.discord.bot.DiscordShutdownManager;
import io.syrefen.synclink.discord.bot.JDAProvider;
import io.syrefen.synclink.discord.bot.ReconnectManager;
import io.syrefen.synclink.discord.cache.GuildCache;
import io.syrefen.synclink.discord.cache.MemberCache;
import io.syrefen.synclink.discord.cache.RoleCache;
import io.syrefen.synclink.discord.commands.SlashCommandManager;
import io.syrefen.synclink.discord.events.DiscordEventManager;
import io.syrefen.synclink.discord.presence.PresenceManager;
import io.syrefen.synclink.discord.validation.PermissionValidator;
import io.syrefen.synclink.discord.validation.RoleHierarchyValidator;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import io.syrefen.synclink.linking.LinkService;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.utils.PluginLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class DiscordManager implements AutoCloseable {

    private final ConfigManager configManager;
    private final PluginLogger logger;

    private final GuildCache guildCache;
    private final MemberCache memberCache;
    private final RoleCache roleCache;
    private final JDAProvider jdaProvider;

    private final DiscordShutdownManager shutdownManager;
    private final ReconnectManager reconnectManager;
    private final SlashCommandManager slashCommandManager;
    
    private final PresenceManager presenceManager;
    private final PermissionValidator permissionValidator;
    private final RoleHierarchyValidator roleHierarchyValidator;

    /**
     * Null until start reaches login; stays null if Discord is disabled or the token check fails.
     */
    private JDA jda;
    /**
     * Becomes true only after every startup step succeeds; a missing guild or any exception leaves
     * it false even if jda is connected.
     */
    private boolean ready = false;

    public DiscordManager(ConfigManager configManager, PluginLogger logger) {
        this.configManager = configManager;
        this.logger = logger;

        this.guildCache = new GuildCache(logger);
        this.memberCache = new MemberCache(logger);
        this.roleCache = new RoleCache(logger);

        this.jdaProvider = new JDAProvider(logger);
        // The same cache instances go to shutdown and reconnect handling so that both act on what
        // start populates.
        this.shutdownManager = new DiscordShutdownManager(guildCache, memberCache, roleCache, logger);
        this.reconnectManager = new ReconnectManager(guildCache, memberCache, roleCache, logger);
        this.slashCommandManager = new SlashCommandManager(logger);
        this.slashCommandManager.setConfigManager(configManager);
        
        this.presenceManager = new PresenceManager(logger);
        this.permissionValidator = new PermissionValidator(logger);
        this.roleHierarchyValidator = new RoleHierarchyValidator(logger);
    }

    /**
     * Forwards the link service to the slash command manager by setter, so it can be supplied
     * after construction; the other inject methods do the same for their collaborator.
     */
    public void injectLinkService(LinkService linkService) {
        if (slashCommandManager != null) {
            slashCommandManager.setLinkService(linkService);
        }
    }

    public void injectSyncEngine(SyncEngine syncEngine) {
        if (slashCommandManager != null) {
            slashCommandManager.setSyncEngine(syncEngine);
        }
    }

    public void injectLuckPermsManager(LuckPermsManager luckPermsManager) {
        if (slashCommandManager != null) {
            slashCommandManager.setLuckPermsManager(luckPermsManager);
        }
    }

    public void injectDatabaseManager(DatabaseManager databaseManager) {
        if (slashCommandManager != null) {
            slashCommandManager.setDatabaseManager(databaseManager);
        }
    }

    /**
     * Runs synchronously on the calling thread and blocks until the gateway is ready. Returning
     * early at any check leaves ready false.
     */
    public void start() {
        FileConfiguration config = configManager.getMainConfig();
        if (!config.getBoolean("discord.enabled", true)) {
            logger.discord("Discord Integration is disabled in config.yml. Skipping bot startup.");
            return;
        }

        String token = config.getString("discord.token", "");
        String guildId = config.getString("discord.guild-id", "");

        // A blank token or one still equal to this exact string skips login, with a warning rather
        // than an error.
        if (token.isEmpty() || "PASTE_DISCORD_BOT_TOKEN".equals(token)) {
            logger.warn("Discord Bot Token is unconfigured! Discord module will remain disabled.");
            return;
        }

        try {
            logger.discord("Connecting to Discord Gateway...");

            DiscordEventManager eventManager = new DiscordEventManager(guildCache, memberCache, roleCache, slashCommandManager, logger);
            // The event manager receives the shared caches and the slash command manager; an empty
            // api-url is passed through as is.
            this.jda = jdaProvider.login(token, eventManager, reconnectManager, config.getString("discord.api-url", ""));

            // awaitReady blocks until JDA finishes loading; an interruption or login failure falls
            // to the catch below.
            jda.awaitReady();

            Guild guild = jda.getGuildById(guildId);
            if (guild == null) {
                logger.error("Target Guild ID '" + guildId + "' was NOT found! Verify bot is invited to the target Discord server.");
                return;
            }

            // The guild is cached before the member and role caches are populated and the
            // validators run, since each later step works on it.
            guildCache.setGuild(guild);
            logger.discord("Guild Loaded » " + guild.getName());

            // Audit channel setup runs only when the logger has both an audit logger and a channel
            // manager.
            if (logger.getAuditLogger() != null && logger.getDiscordAuditChannelManager() != null) {
                logger.getDiscordAuditChannelManager().validateAndInitialize(jda, logger.getAuditLogger().getConfig(), guild);
            }

            memberCache.populate(guild);
            logger.discord("Members Cached » " + guild.getMemberCount() + " members");

            roleCache.populate(guild);
            logger.discord("Roles Cached » " + guild.getRoles().size() + " roles");

            permissionValidator.validatePermissions(guild);

            roleHierarchyValidator.validateHierarchy(guild, configManager.getRoleConfig());

            if (config.getBoolean("discord.auto-register-slash-commands", true)) {
                slashCommandManager.registerSlashCommands(guild);
                logger.discord("Slash Commands Registered » /link, /unlink, /profile");
            }

            if (config.getBoolean("presence.enabled", true)) {
                presenceManager.updatePresence(jda,
                        config.getString("presence.status", "ONLINE"),
                        config.getString("presence.activity-type", "PLAYING"),
                        config.getString("presence.activity", "SyncLink by Northwind Labs"));
                logger.discord("Bot Presence Updated");
            }

            // Set last so isReady cannot report true while caches, commands or presence are still
            // being prepared.
            this.ready = true;
            logger.discord("Discord Bot connected and ready. Gateway status: CONNECTED.");

        } catch (Exception e) {
            // Any failure after login, including interruption, is logged and leaves ready false;
            // jda may still hold a client.
            logger.error("Failed to complete Discord Bot startup pipeline!", e);
            logger.discord("Discord Bot connection FAILED. See error log for details.");
        }
    }

    /**
     * Checks run from cheapest to most specific: the startup flag, then JDA connection status,
     * then whether the cached guild is present and loaded. Each failing check logs its reason at
     * debug level and returns false, so a reconnect or lost guild makes this false even after a
     * successful start.
     */
    public boolean isReady() {
        if (!ready || jda == null) {
            logger.debug("Discord readiness check failed: Bot startup pipeline not completed or JDA is null.");
            return false;
        }

        if (jda.getStatus() != JDA.Status.CONNECTED) {
            logger.debug("Discord readiness check failed: JDA Status is " + jda.getStatus() + " (Expected CONNECTED).");
            return false;
        }

        Guild guild = guildCache != null ? guildCache.getGuild() : null;
        if (guild == null) {
            logger.debug("Discord readiness check failed: Target Guild is null.");
            return false;
        }

        if (!guild.isLoaded()) {
            logger.debug("Discord readiness check failed: Target Guild '" + guild.getName() + "' is not fully loaded.");
            return false;
        }

        return true;
    }

    @Override
    public void close() {
        // Cleared first so readiness checks fail during shutdown. jda is passed as is, which is
        // null when start never logged in.
        ready = false;
        if (logger.getDiscordAuditChannelManager() != null) {
            logger.getDiscordAuditChannelManager().close();
        }
        shutdownManager.shutdown(jda);
    }

    public JDA getJda() {
        return jda;
    }

    public GuildCache getGuildCache() {
        return guildCache;
    }

    public MemberCache getMemberCache() {
        return memberCache;
    }

    public RoleCache getRoleCache() {
        return roleCache;
    }

    public SlashCommandManager getSlashCommandManager() {
        return slashCommandManager;
    }
}
