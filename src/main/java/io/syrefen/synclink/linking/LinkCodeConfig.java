package io.syrefen.synclink.linking;

import io.syrefen.synclink.utils.PluginLogger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed configuration DTO for SyncLink account linking.
 * Encapsulates and validates config values to keep settings logic separated.
 */
public record LinkCodeConfig(int codeLength, int expirationMinutes, int cooldownSeconds) {

    public static final int DEFAULT_CODE_LENGTH = 4;
    public static final int MIN_CODE_LENGTH = 4;
    public static final int MAX_CODE_LENGTH = 8;
    public static final int DEFAULT_EXPIRATION_MINUTES = 5;
    public static final int DEFAULT_COOLDOWN_SECONDS = 3;

    /**
     * Loads and validates configuration from the given FileConfiguration and Logger.
     * Logs a warning for invalid values and uses defaults.
     *
     * @param config the parsed Bukkit configuration
     * @param logger the plugin logger for warnings
     * @return a cleanly loaded LinkCodeConfig
     */
    public static LinkCodeConfig load(FileConfiguration config, PluginLogger logger) {
        // Out-of-range lengths fall back to the default rather than being clamped, so 9 becomes 4,
        // not 8.
        int length = config.getInt("linking.code-length", DEFAULT_CODE_LENGTH);
        if (length < MIN_CODE_LENGTH || length > MAX_CODE_LENGTH) {
            logger.warn("Invalid linking.code-length configured: " + length
                    + ". Must be between " + MIN_CODE_LENGTH + " and " + MAX_CODE_LENGTH + ". "
                    + "Falling back to default (" + DEFAULT_CODE_LENGTH + ").");
            length = DEFAULT_CODE_LENGTH;
        }

        int expirationMinutes = config.getInt("linking.expiration-minutes", DEFAULT_EXPIRATION_MINUTES);
        // Zero or negative expiry would make codes expire at once, so it falls back to 5 minutes.
        if (expirationMinutes <= 0) {
            logger.warn("Invalid linking.expiration-minutes configured: " + expirationMinutes
                    + ". Falling back to default (" + DEFAULT_EXPIRATION_MINUTES + ").");
            expirationMinutes = DEFAULT_EXPIRATION_MINUTES;
        }

        int cooldown = config.getInt("linking.cooldown-seconds", DEFAULT_COOLDOWN_SECONDS);
        // Zero is allowed and turns the cooldown off; only negatives are replaced, and no warning
        // is logged for them.
        if (cooldown < 0) {
            cooldown = DEFAULT_COOLDOWN_SECONDS;
        }

        return new LinkCodeConfig(length, expirationMinutes, cooldown);
    }
}
