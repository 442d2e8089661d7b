package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Link category logger, built by the AuditLogger it writes through.
 */
public class LinkLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public LinkLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
