package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Security category logger, built by the AuditLogger it writes through.
 */
public class SecurityLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public SecurityLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
