package io.syrefen.synclink.audit;

import java.awt.Color;

/**
 * Represents the diverse categories of audit and developer diagnostic logs.
 * Each category defines custom console tagging labels, file system names, and Discord Embed color codes.
 */
public enum LogCategory {
    // --- Primary Audit Categories ---
    LINK("LINK", "link.log", new Color(87, 242, 135)),          // Green for Account Linking
    UNLINK("UNLINK", "unlink.log", new Color(230, 126, 34)),    // Orange for Account Unlinking
    /**
     * Shares link.log with LINK and the link sub-labels, so these events are interleaved in one
     * file.
     */
    CODE_GENERATION("CODE_GENERATION", "link.log", new Color(241, 196, 15)), // Yellow for Code Generation
    ROLE_SYNC("ROLE_SYNC", "sync.log", new Color(52, 152, 219)), // Blue for Role Synchronization
    COMMANDS("COMMANDS", "commands.log", new Color(155, 89, 182)), // Purple for Admin Commands
    SECURITY("SECURITY", "security.log", new Color(237, 66, 69)), // Red for Security alerts
    DATABASE("DATABASE", "database.log", new Color(46, 204, 113)), // Emerald Green for Database operations
    DISCORD("DISCORD", "discord.log", new Color(88, 101, 242)),   // Blurple for Discord service events
    ERRORS("ERRORS", "errors.log", new Color(44, 62, 80)),        // Dark Midnight Blue for Plugin Errors
    /**
     * PLUGIN, INFO and DEBUG write to latest.log, which the rotation task never deletes.
     */
    PLUGIN("PLUGIN", "latest.log", new Color(149, 165, 166)),     // Grey for Plugin lifecycle events

    // --- Additional Sub-Category Labels ---
    INFO("INFO", "latest.log", new Color(88, 101, 242)),
    /**
     * WARN writes to security.log despite its name.
     */
    WARN("WARN", "security.log", new Color(254, 231, 92)),
    ERROR("ERROR", "errors.log", new Color(237, 66, 69)),
    DEBUG("DEBUG", "latest.log", new Color(149, 165, 166)),
    SYNC("SYNC", "sync.log", new Color(52, 152, 219)),
    ADMIN("ADMIN", "commands.log", new Color(155, 89, 182)),
    LINK_SUCCESS("LINK SUCCESS", "link.log", new Color(87, 242, 135)),
    LINK_FAIL("LINK FAIL", "link.log", new Color(237, 66, 69));

    private final String label;
    private final String logFileName;
    private final Color color;

    LogCategory(String label, String logFileName, Color color) {
        this.label = label;
        this.logFileName = logFileName;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Maps configuration YAML key values to matching LogCategory codes.
     *
     * @param key Key label string parsed from config.yml.
     * @return Matched enum instance, or null if no match is found.
     */
    public static LogCategory fromConfigKey(String key) {
        if (key == null) {
            return null;
        }
        // Matching ignores case and surrounding spaces, so " Role_Sync " resolves to ROLE_SYNC.
        return switch (key.trim().toLowerCase()) {
            case "link" -> LINK;
            case "unlink" -> UNLINK;
            case "code-generation", "code_generation", "codegeneration" -> CODE_GENERATION;
            case "sync", "role-sync", "role_sync" -> ROLE_SYNC;
            // "admin" maps to COMMANDS, not the ADMIN sub-label, and no key ever yields the
            // sub-label categories.
            case "commands", "command", "admin" -> COMMANDS;
            case "security" -> SECURITY;
            case "database" -> DATABASE;
            case "discord" -> DISCORD;
            case "errors", "error" -> ERRORS;
            // "info" maps to PLUGIN, so the INFO sub-label cannot get its own channel.
            case "plugin", "info" -> PLUGIN;
            default -> null;
        };
    }
}
