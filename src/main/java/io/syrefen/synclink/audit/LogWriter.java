package io.syrefen.synclink.audit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Appends audit lines to the per-category files in the logs folder from one background writer
 * thread, so callers never block on disk I/O.
 */
public class LogWriter {

    private final File logsFolder;
    /**
     * One thread runs writes in submission order; as a daemon it never keeps the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SyncLink-LogWriter");
        thread.setDaemon(true);
        return thread;
    });

    public LogWriter(File logsFolder) {
        this.logsFolder = logsFolder;
        logsFolder.mkdirs();
    }

    /**
     * Queues one line for the category's file; lines arriving after close are dropped.
     */
    public void enqueueWrite(LogCategory category, String line) {
        if (writer.isShutdown()) return;
        writer.execute(() -> {
            // Opened in append mode for each line, so nothing stays buffered between lines.
            try (Writer out = new FileWriter(new File(logsFolder, category.getLogFileName()), StandardCharsets.UTF_8, true)) {
                out.write(line);
            } catch (IOException e) {
                System.err.println("[SyncLink Audit Log] Could not write " + category.getLogFileName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Writes what is already queued, then stops the writer thread.
     */
    public void close() {
        writer.shutdown();
        try {
            // Returns after at most 5 seconds, even if lines are still queued.
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
