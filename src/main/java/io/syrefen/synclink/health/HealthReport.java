/*
 * Immutable result of a health check, holding the overall status, the creation time in epoch
 * milliseconds and the per-check items.
 */
package io.syrefen.synclink.health;

import java.util.Collections;
import java.util.List;

/**
 * Represents the detailed system health and diagnostic report.
 */
public record HealthReport(
    Status status,
    long timestampMs,
    List<CheckItem> checkItems
) {
    public enum Status {
        HEALTHY,
        WARNING,
        CRITICAL
    }

    public record CheckItem(
        String name,
        Status status,
        String details
    ) {}

    /**
     * Wraps the list in an unmodifiable view and turns null into an empty list, so readers of
     * checkItems never get null.
     */
    public HealthReport {
        checkItems = checkItems != null ? Collections.unmodifiableList(checkItems) : Collections.emptyList();
    }
}
