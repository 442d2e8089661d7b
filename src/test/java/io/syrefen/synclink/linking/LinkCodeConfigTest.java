package io.syrefen.synclink.linking;

import io.syrefen.synclink.utils.PluginLogger;

import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Range checks in LinkCodeConfig.load. Code length must be 4 to 8, expiry at least 1 minute and
 * cooldown at least 0 seconds; the defaults are 4, 5 and 3.
 */
class LinkCodeConfigTest {

    /** A blank cell leaves the key out of config.yml. */
    @ParameterizedTest(name = "length={0} expiry={1} cooldown={2}")
    @CsvSource({
            ",  ,   , 4, 5, 3",    // missing keys: defaults
            "8, 10, 0, 8, 10, 0",  // upper bound kept, cooldown 0 turns it off
            "4, 1,  7, 4, 1,  7",  // lower bound kept
            "3, 0, -1, 4, 5,  3",  // below the minimum, zero expiry, negative cooldown: defaults
            "9, -5, 5, 4, 5,  5",  // above the maximum falls back (not clamped to 8), negative expiry
    })
    void outOfRangeValuesFallBackToDefaults(Integer length, Integer expiry, Integer cooldown,
                                            int wantLength, int wantExpiry, int wantCooldown) {
        // A blank CSV cell reaches the Integer parameter as null, so that key is never set.
        YamlConfiguration config = new YamlConfiguration();
        if (length != null) config.set("linking.code-length", length);
        if (expiry != null) config.set("linking.expiration-minutes", expiry);
        if (cooldown != null) config.set("linking.cooldown-seconds", cooldown);

        // Each field falls back on its own: 9, -5, 5 keeps the valid cooldown of 5.
        LinkCodeConfig loaded = LinkCodeConfig.load(config, new PluginLogger(Logger.getAnonymousLogger()));

        // Record equality compares all three values at once.
        assertEquals(new LinkCodeConfig(wantLength, wantExpiry, wantCooldown), loaded);
    }
}
