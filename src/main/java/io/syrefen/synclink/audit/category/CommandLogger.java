package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Command category logger, built by the AuditLogger it writes through.
 */
public class CommandLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public CommandLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
