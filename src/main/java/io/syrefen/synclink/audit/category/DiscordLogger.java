package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Discord category logger, built by the AuditLogger it writes through.
 */
public class DiscordLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public DiscordLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
