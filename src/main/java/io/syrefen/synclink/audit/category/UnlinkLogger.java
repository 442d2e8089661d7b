package io.syrefen.synclink.audit.category;

import io.syrefen.synclink.audit.AuditLogger;

/**
 * Unlink category logger, built by the AuditLogger it writes through.
 */
public class UnlinkLogger {

    private final AuditLogger auditLogger;

    /**
     * Holds the shared AuditLogger; this class keeps no other state.
     */
    public UnlinkLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }
}
