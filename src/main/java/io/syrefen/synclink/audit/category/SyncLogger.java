package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Sync category logger, built by the AuditLogger it writes through.
 */
public class SyncLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public SyncLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
