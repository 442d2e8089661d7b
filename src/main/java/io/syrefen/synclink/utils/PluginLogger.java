/*
 * Wraps the plugin's java.util.logging Logger and, once initializeAuditLogger has created an
 * AuditLogger, routes every message through it instead. Before that call, info, warn and error
 * fall back to the plain logger, while debug and the category methods such as security, sync and
 * link are dropped. Debug mode is stored in the audit logger's config, so it can only be changed
 * after initialization and reads as off before it.
 */
package io.syrefen.synclink.utils;

import io.syrefen.synclink.audit.AuditConfig;
import io.syrefen.synclink.audit.AuditLogger;
import io.syrefen.synclink.audit.DiscordAuditChannelManager;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public class PluginLogger {

    private final Logger logger;
    private AuditLogger auditLogger;

    public PluginLogger(Logger logger) {
        this.logger = logger;
    }

    public void initializeAuditLogger(File dataFolder, AuditConfig config) {
        // Reinitializing closes the previous audit logger before replacing it, so a reload does
        // not leave the old one open. This wrapper is passed in so the new audit logger can log
        // through it.
        if (auditLogger != null) {
            auditLogger.close();
        }
        this.auditLogger = new AuditLogger(logger, dataFolder, config, this);
    }

    public void updateAuditConfig(AuditConfig config) {
        // Without an audit logger, the given config is ignored rather than stored for later.
        if (auditLogger != null) {
            auditLogger.updateConfig(config);
        }
    }

    public AuditLogger getAuditLogger() {
        return auditLogger;
    }

    public DiscordAuditChannelManager getDiscordAuditChannelManager() {
        // Returns null until the audit logger exists.
        return auditLogger != null ? auditLogger.getDiscordChannelManager() : null;
    }

    /**
     * Quickly sets the debug mode on or off.
     *
     * @param debugMode Whether debug logging should be enabled
     */
    public void setDebugMode(boolean debugMode) {
        // The new config copies every current value and changes only the debug flag. Without an
        // audit logger, the call does nothing.
        if (auditLogger != null) {
            AuditConfig current = auditLogger.getConfig();
            AuditConfig updated = new AuditConfig(
                    current.enabled(),
                    current.fileLogging(),
                    current.consoleLogging(),
                    debugMode,
                    current.security(),
                    current.retentionDays(),
                    current.discordLoggingEnabled(),
                    current.discordGuildId(),
                    current.discordChannelId(),
                    current.discordLogLevel(),
                    current.categoryChannels()
            );
            auditLogger.updateConfig(updated);
        }
    }

    /**
     * Checks if debug mode is enabled.
     *
     * @return true if debug mode is on
     */
    public boolean isDebugMode() {
        return auditLogger != null && auditLogger.getConfig().debug();
    }

    public void info(String message) {
        if (auditLogger != null) {
            auditLogger.info(message);
        } else {
            logger.info(message);
        }
    }

    public void warn(String message) {
        if (auditLogger != null) {
            auditLogger.warn(message);
        } else {
            logger.warning(message);
        }
    }

    public void warn(String message, Throwable throwable) {
        // With an audit logger, this goes through its error method, so the throwable is recorded
        // at error level.
        if (auditLogger != null) {
            auditLogger.error(message, throwable);
        } else {
            // The fallback keeps only the throwable's message, appended after a space; no stack
            // trace is written.
            logger.warning(message + " " + throwable.getMessage());
        }
    }

    public void error(String message) {
        if (auditLogger != null) {
            auditLogger.error(message);
        } else {
            logger.severe(message);
        }
    }

    public void error(String message, Throwable throwable) {
        if (auditLogger != null) {
            auditLogger.error(message, throwable);
        } else {
            // As in the warn fallback, only the throwable's message is appended, after a space.
            logger.severe(message + " " + throwable.getMessage());
        }
    }

    // Advanced Logging Methods
    public void debug(String message) {
        if (auditLogger != null) {
            auditLogger.debug(message);
        }
    }

    public void security(String message) {
        if (auditLogger != null) {
            auditLogger.security(message);
        }
    }

    public void discord(String message) {
        if (auditLogger != null) {
            auditLogger.discord(message);
        }
    }

    public void database(String message) {
        if (auditLogger != null) {
            auditLogger.database(message);
        }
    }

    public void sync(String message) {
        if (auditLogger != null) {
            auditLogger.sync(message);
        }
    }

    public void link(String message) {
        if (auditLogger != null) {
            auditLogger.link(message);
        }
    }

    /**
     * The link, unlink and admin events pass their fields straight to the audit logger's matching
     * methods and are lost when no audit logger exists.
     */
    public void linkSuccess(String mcName, String uuid, String dcTag, String dcId, String guildId) {
        if (auditLogger != null) {
            auditLogger.linkSuccess(mcName, uuid, dcTag, dcId, guildId);
        }
    }

    public void linkFail(String dcTag, String dcId, String reason) {
        if (auditLogger != null) {
            auditLogger.linkFail(dcTag, dcId, reason);
        }
    }

    public void unlink(String mcName, String uuid, String dcId, String unlinkedBy, String reason) {
        if (auditLogger != null) {
            auditLogger.unlink(mcName, uuid, dcId, unlinkedBy, reason);
        }
    }

    public void admin(CommandSender sender, String command) {
        if (auditLogger != null) {
            auditLogger.admin(sender, command);
        }
    }

    /**
     * Closes the audit logger.
     */
    public void close() {
        // Does nothing before initialization.
        if (auditLogger != null) {
            auditLogger.close();
        }
    }
}
