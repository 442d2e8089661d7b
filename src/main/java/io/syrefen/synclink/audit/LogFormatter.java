package io.syrefen.synclink.audit;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats developer audit log messages into standard, readable console/disk strings.
 * Enforces a clean format: [TIMESTAMP] [CATEGORY] [Thread] Message
 */
public final class LogFormatter {

    /**
     * SimpleDateFormat is not thread-safe; this shared instance is used from whichever thread
     * logs, so concurrent calls can garble timestamps.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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
        String timestamp = TIMESTAMP_FORMAT.format(new Date());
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
