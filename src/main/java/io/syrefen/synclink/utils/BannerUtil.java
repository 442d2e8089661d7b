package io.syrefen.synclink.utils;

import java.util.logging.Logger;

/**
 * Utility class to display startup and shutdown console banners.
 */
public final class BannerUtil {

    /**
     * Throws so that even reflective construction of this static-only class fails.
     */
    private BannerUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }

    /**
     * Prints the startup console banner.
     *
     * @param logger Plugin logger
     */
    public static void printStartupBanner(Logger logger) {
        // Each banner line is a separate info call, so every line gets its own logger prefix.
        logger.info("=========================================");
        logger.info("SyncLink v1.0.0");
        logger.info("");
        logger.info("Developed by Acme Works");
        logger.info("");
        logger.info("Paper 1.21.8");
        logger.info("=========================================");
    }

    /**
     * Prints the shutdown console banner.
     *
     * @param logger Plugin logger
     */
    public static void printShutdownBanner(Logger logger) {
        // Shutdown banner shares the same separator width as the startup banner.
        logger.info("=========================================");
        logger.info("SyncLink v1.0.0 Shutting Down...");
        logger.info("=========================================");
    }
}
