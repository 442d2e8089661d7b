/*
 * Deletes the `.log` files in the logs folder whose last-modified time falls before now minus
 * `retentionDays`, keeping `latest.log`, and prints a count when anything was removed.
 */
package io.syrefen.synclink.audit;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Automatic cleanup task to delete expired audit log files.
 */
public class LogRotationTask implements Runnable {

    private final File logsFolder;
    private final int retentionDays;

    public LogRotationTask(File logsFolder, int retentionDays) {
        this.logsFolder = logsFolder;
        this.retentionDays = retentionDays;
    }

    @Override
    public void run() {
        if (!logsFolder.exists() || !logsFolder.isDirectory()) {
            return;
        }

        // The filter keeps only names ending in `.log` and skips `latest.log` in any letter case;
        // `listFiles` returns null when the folder can't be read.
        File[] files = logsFolder.listFiles((dir, name) -> name.endsWith(".log") && !name.equalsIgnoreCase("latest.log"));
        if (files == null || files.length == 0) {
            return;
        }

        // For example, `retentionDays` 30 puts the cutoff 2,592,000,000 ms before now.
        long cutoffMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        int deletedCount = 0;

        for (File file : files) {
            if (file.lastModified() < cutoffMs) {
                // A delete that fails is neither counted nor retried.
                if (file.delete()) {
                    deletedCount++;
                }
            }
        }

        if (deletedCount > 0) {
            System.out.println("[SyncLink Audit Log] Purged " + deletedCount + " log file(s) older than " + retentionDays + " days.");
        }
    }
}
