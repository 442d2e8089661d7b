/*
 * Starts an asynchronous purge in the link code repository and logs its outcome. run only launches
 * the purge and returns at once. When the future completes, a nonzero count is logged, and any
 * failure is logged as an error.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.database.repository.LinkCodeRepository;
import io.syrefen.synclink.utils.PluginLogger;

/**
 * A background task that periodically purges expired or used
 * verification codes from the database.
 */
public class LinkCleanupTask implements Runnable {

    private final LinkCodeRepository codeRepository;
    private final PluginLogger logger;

    public LinkCleanupTask(LinkCodeRepository codeRepository, PluginLogger logger) {
        this.codeRepository = codeRepository;
        this.logger = logger;
    }

    @Override
    public void run() {
        codeRepository.purgeExpired()
                .thenAccept(count -> {
                    // A purge that removes nothing, count 0, stays silent, so repeated runs do not
                    // flood the log.
                    if (count > 0) {
                        logger.link("Removed " + count + " expired/used verification code(s) from database.");
                    }
                })
                .exceptionally(ex -> {
                    logger.error("[LinkCleanup] Error during verification code cleanup task", ex);
                    // Returning null completes the derived future normally, so the exception goes
                    // no further than this log entry.
                    return null;
                });
    }
}
