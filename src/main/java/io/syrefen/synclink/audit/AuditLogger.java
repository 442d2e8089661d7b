package io.syrefen.synclink.audit;

import io.syrefen.synclink.audit.category.CommandLogger;
import io.syrefen.synclink.audit.category.DatabaseLogger;
import io.syrefen.synclink.audit.category.DiscordLogger;
import io.syrefen.synclink.audit.category.LinkLogger;
import io.syrefen.synclink.audit.category.SecurityLogger;
import io.syrefen.synclink.audit.category.SyncLogger;
import io.syrefen.synclink.audit.category.UnlinkLogger;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Central audit logger. Redacts sensitive values, queues lines to the log writer,
 * writes category-tagged console messages and dispatches Discord audit embeds.
 */
public class AuditLogger implements AutoCloseable {

    private final Logger bukkitLogger;
    private final LogWriter logWriter;
    private final DiscordAuditChannelManager discordChannelManager;

    // Current configuration, replaced on reload
    private AuditConfig config;

    // Specialized category loggers
    private final LinkLogger linkLogger;
    private final UnlinkLogger unlinkLogger;
    private final SyncLogger syncLogger;
    private final CommandLogger commandLogger;
    private final SecurityLogger securityLogger;
    private final DiscordLogger discordLogger;
    private final DatabaseLogger databaseLogger;

    // Pre-compiled Regex patterns used to redact secrets from log messages.
    private static final Pattern DISCORD_TOKEN_PATTERN = Pattern.compile("(?i)(token\\s*[:=]\\s*|\"token\"\\s*:\\s*\")[A-Za-z0-9._-]+");
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("(?i)(password\\s*[:=]\\s*|\"password\"\\s*:\\s*\")[^\",\\s]+");
    /**
     * Matches the three dot-separated segments of a bare bot token even when no "token=" prefix
     * precedes it.
     */
    private static final Pattern RAW_JDA_TOKEN_PATTERN = Pattern.compile("[MNO][a-zA-Z0-9_-]{23,25}\\.[a-zA-Z0-9_-]{6}\\.[a-zA-Z0-9_-]{27,38}");

    public AuditLogger(Logger bukkitLogger, File pluginDataFolder, AuditConfig config, PluginLogger pluginLogger) {
        this.bukkitLogger = bukkitLogger;
        this.config = config;

        File logsFolder = new File(pluginDataFolder, "logs");
        this.logWriter = new LogWriter(logsFolder);
        this.discordChannelManager = new DiscordAuditChannelManager(pluginLogger);

        // Initialize category loggers, injecting reference to this central core coordinator
        this.linkLogger = new LinkLogger(this);
        this.unlinkLogger = new UnlinkLogger(this);
        this.syncLogger = new SyncLogger(this);
        this.commandLogger = new CommandLogger(this);
        this.securityLogger = new SecurityLogger(this);
        this.discordLogger = new DiscordLogger(this);
        this.databaseLogger = new DatabaseLogger(this);
    }

    /**
     * Replaces the applied configuration.
     *
     * @param config Freshly loaded configuration values.
     */
    public void updateConfig(AuditConfig config) {
        this.config = config;
    }

    public AuditConfig getConfig() {
        return config;
    }

    public DiscordAuditChannelManager getDiscordChannelManager() {
        return discordChannelManager;
    }

    // --- Exposing Specialized Loggers ---
    public LinkLogger getLinkLogger() {
        return linkLogger;
    }

    public UnlinkLogger getUnlinkLogger() {
        return unlinkLogger;
    }

    public SyncLogger getSyncLogger() {
        return syncLogger;
    }

    public CommandLogger getCommandLogger() {
        return commandLogger;
    }

    public SecurityLogger getSecurityLogger() {
        return securityLogger;
    }

    public DiscordLogger getDiscordLogger() {
        return discordLogger;
    }

    public DatabaseLogger getDatabaseLogger() {
        return databaseLogger;
    }

    // --- Generic Log Convenience API ---

    /**
     * Logs a general informational plugin event. Mapped to PLUGIN category.
     */
    public void info(String message) {
        log(LogCategory.PLUGIN, "System Info", message, null, null, true);
    }

    /**
     * Logs a warning alert. Mapped to SECURITY category.
     */
    public void warn(String message) {
        // Warnings go to SECURITY, not WARN, so they land in security.log, print at SEVERE, and
        // use the security Discord channel.
        log(LogCategory.SECURITY, "System Warning", message, null, null, true);
    }

    /**
     * Logs a critical failure. Mapped to ERRORS category.
     */
    public void error(String message) {
        log(LogCategory.ERRORS, "System Error", message, null, null, true);
    }

    /**
     * Logs an exception error with a specified Throwable stack trace.
     */
    public void error(String message, Throwable throwable) {
        log(LogCategory.ERRORS, "System Error", message, null, throwable, true);
    }

    /**
     * Logs a developer debugging trace when debug is enabled. Mapped to PLUGIN category.
     */
    public void debug(String message) {
        // The debug flag is read on every call, so a reload takes effect immediately; debug traces
        // never reach the console.
        if (config.debug()) {
            log(LogCategory.PLUGIN, "Debug Trace", message, null, null, false);
        }
    }

    /**
     * Logs a security-critical alert/alarm. Mapped to SECURITY category.
     */
    public void security(String message) {
        // When security logging is off the alert is dropped entirely, including its file and
        // Discord output.
        if (config.security()) {
            Map<String, String> details = new LinkedHashMap<>();
            details.put("Severity", "HIGH");
            log(LogCategory.SECURITY, "Security Alert", message, details, null, true);
        }
    }

    /**
     * Logs a Discord-specific message. Mapped to DISCORD category.
     */
    public void discord(String message) {
        log(LogCategory.DISCORD, "Discord Event", message, null, null, true);
    }

    /**
     * Logs a Database-specific message. Mapped to DATABASE category.
     */
    public void database(String message) {
        log(LogCategory.DATABASE, "Database Event", message, null, null, true);
    }

    /**
     * Logs a role sync event (maps to ROLE_SYNC).
     */
    public void sync(String message) {
        log(LogCategory.ROLE_SYNC, "Role Sync Event", message, null, null, true);
    }

    /**
     * Logs a link verification code generation event (CODE_GENERATION).
     */
    public void link(String message) {
        log(LogCategory.CODE_GENERATION, "Verification Code Generated", message, null, null, true);
    }

    // --- Structured Audit API ---

    /**
     * Records a successful verification link event under the LINK category.
     */
    public void linkSuccess(String mcName, String uuid, String dcTag, String dcId, String guildId) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Minecraft Player", mcName);
        details.put("Minecraft UUID", uuid);
        details.put("Discord User", dcTag);
        details.put("Discord ID", dcId);
        details.put("Guild ID", guildId);
        details.put("Result", "SUCCESS");

        // Formatting a null argument yields the text "null" rather than failing.
        String msg = String.format("Minecraft: %s (%s) ↔ Discord: %s (ID: %s) on Guild: %s | Linked Successfully",
                mcName, uuid, dcTag, dcId, guildId);
        log(LogCategory.LINK, "Account Linked", msg, details, null, true);
    }

    /**
     * Records a failed verification attempt under the LINK category.
     */
    public void linkFail(String dcTag, String dcId, String reason) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Discord User", dcTag);
        details.put("Discord ID", dcId);
        details.put("Reason", reason);

        String msg = String.format("Discord User: %s (ID: %s) verification failed. Reason: %s",
                dcTag, dcId, reason);
        log(LogCategory.LINK, "Link Verification Failed", msg, details, null, true);
    }

    /**
     * Records an account unlink event under the UNLINK category.
     */
    public void unlink(String mcName, String uuid, String dcId, String unlinkedBy, String reason) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Minecraft Player", mcName);
        details.put("Minecraft UUID", uuid);
        details.put("Discord ID", dcId);
        details.put("Performed By", unlinkedBy);
        details.put("Reason", reason);

        String msg = String.format("Player: %s (%s) ↔ Discord ID: %s | Unlinked by: %s | Reason: %s",
                mcName, uuid, dcId, unlinkedBy, reason);
        log(LogCategory.UNLINK, "Account Unlinked", msg, details, null, true);
    }

    /**
     * Records an administrative command under the COMMANDS category.
     */
    public void admin(CommandSender sender, String command) {
        String executorName = sender.getName();
        // Any non-player sender, command blocks included, is recorded as CONSOLE.
        String uuid = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE";

        Map<String, String> details = new LinkedHashMap<>();
        details.put("Administrator", executorName);
        details.put("UUID", uuid);
        details.put("Command", command);

        String msg = String.format("Executor: %s (%s) | Executed: %s", executorName, uuid, command);
        log(LogCategory.COMMANDS, "Admin Command Executed", msg, details, null, true);
    }

    // --- Main Internal Pipeline ---

    /**
     * Core Audit logging pipeline method. Sanitizes sensitive values, formats to standard text lines, queues to disk,
     * and dispatches to console or Discord based on configurations.
     *
     * @param category         Target log category module.
     * @param title            Short descriptive title.
     * @param rawMessage       Raw plain text event descriptions.
     * @param details          Map of rich inline embed structured values (optional).
     * @param throwable        Exception instance containing stack trace (optional).
     * @param logToConsoleIfEnabled True to also write the message to the server console.
     */
    public void log(LogCategory category, String title, String rawMessage, Map<String, String> details,
                    Throwable throwable, boolean logToConsoleIfEnabled) {

        // Nothing is logged if Audit Logs are disabled globally.
        if (!config.enabled()) {
            return;
        }

        // 1. Security & Sensitive Data Sanitization (Redaction)
        String sanitized = sanitize(rawMessage);

        // 2. Formatted Structured Text line assembly
        String formattedLine = LogFormatter.formatLogLine(category, sanitized);

        // 3. Queued file write
        if (config.fileLogging()) {
            logWriter.enqueueWrite(category, formattedLine);
        }

        // 4. Category-tagged console output
        if (config.consoleLogging() && logToConsoleIfEnabled) {
            String consoleMsg = "[" + category.getLabel() + "] " + sanitized;
            switch (category) {
                // Only these categories print as SEVERE and carry the stack trace; a throwable
                // passed with any other category is dropped from the console and never reaches the
                // file or Discord.
                case SECURITY, ERRORS, ERROR -> {
                    if (throwable != null) {
                        bukkitLogger.log(Level.SEVERE, consoleMsg, throwable);
                    } else {
                        bukkitLogger.severe(consoleMsg);
                    }
                }
                case WARN -> bukkitLogger.warning(consoleMsg);
                default -> bukkitLogger.info(consoleMsg);
            }
        }

        // 5. JDA MessageEmbed distribution pipeline
        if (config.discordLoggingEnabled() && discordChannelManager != null && discordChannelManager.isReady()) {
            Map<String, String> sanitizedDetails = details != null ? new LinkedHashMap<>(details) : new LinkedHashMap<>();
            sanitizedDetails.replaceAll((key, value) -> sanitize(value));
            discordChannelManager.dispatchAuditEmbed(category, title, sanitized, sanitizedDetails);
        }
    }

    /**
     * Redacts tokens and passwords from a message.
     */
    private String sanitize(String input) {
        // Null and empty input are returned unchanged; the formatter then renders null as "null".
        if (input == null || input.isEmpty()) {
            return input;
        }
        // Group 1 keeps the key and separator, so "token: abc" becomes "token: [REDACTED_TOKEN]".
        String sanitized = DISCORD_TOKEN_PATTERN.matcher(input).replaceAll("$1[REDACTED_TOKEN]");
        sanitized = PASSWORD_PATTERN.matcher(sanitized).replaceAll("$1[REDACTED_PASSWORD]");
        // Runs last so tokens without a labelling key are still caught.
        sanitized = RAW_JDA_TOKEN_PATTERN.matcher(sanitized).replaceAll("[REDACTED_DISCORD_TOKEN]");
        return sanitized;
    }

    @Override
    public void close() {
        if (logWriter != null) {
            logWriter.close();
        }
    }
}
