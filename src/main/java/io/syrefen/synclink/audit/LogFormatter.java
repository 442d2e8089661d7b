package io.syrefen.synclink.audit;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats developer audit log messages into standard, readable console/disk strings.
 * Enforces a clean format: [TIMESTAMP] [CATEGORY] [Thread] Message
 */
public final class LogFormatter {

    /**
     * DateTimeFormatter is immutable, so this shared instance is safe from whichever thread logs.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private LogFormatter() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }

    /**
     * Formats a raw message into the standard developer audit log format.
     *
     * @param category The log category code (e.g., LogCategory.LINK)
     * @param message  Raw plain text message.
     * @return Fully constructed, formatted line.
     */
    public static String formatLogLine(LogCategory category, String message) {
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        // The calling thread's name is recorded, not the writer thread that later persists the
        // line.
        String thread = Thread.currentThread().getName();
        
        // %n ends each line with the platform line separator.
        return String.format("[%s] [%s] [%s] %s%n", 
                timestamp, 
                category.getLabel(), 
                thread, 
                message);
    }
}
