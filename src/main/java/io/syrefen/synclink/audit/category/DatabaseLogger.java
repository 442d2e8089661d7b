package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Database category logger, built by the AuditLogger it writes through.
 */
public class DatabaseLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public DatabaseLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
