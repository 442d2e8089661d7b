/*
 * Writes config.yml with a key, a nested key and a whole section removed and one value edited,
 * then starts the plug-in and reads the file back. The removed entries must return with their
 * bundled defaults, while the edited value must stay both on disk and in the running link
 * settings.
 */
package io.syrefen.synclink.config;

import io.syrefen.synclink.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigMigrationTest {

    @Test
    void deletedKeysComeBackOnRestartAndEditedValuesStay() throws Exception {
        // A HashMap is needed because Map.of rejects null values, and YamlConfiguration.set with
        // null removes that path before the file is saved.
        Map<String, Object> config = new HashMap<>();
        config.put("discord.token", null);               // a key
        config.put("logging.discord.log-level", null);   // a deeply nested key
        config.put("presence", null);                    // a whole section
        config.put("linking.cooldown-seconds", 7);       // an edited value
        config.put("plugin.update-check-url", "");
        try (TestServer test = TestServer.start(Map.of("config.yml", config), "--no-luckperms")) {
            YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(test.dir.resolve("plugins/SyncLink/config.yml").toFile());

            assertEquals("PASTE_DISCORD_BOT_TOKEN", onDisk.getString("discord.token"));
            assertEquals("INFO", onDisk.getString("logging.discord.log-level"));
            assertEquals("SyncLink by Northwind Labs", onDisk.getString("presence.activity"));
            assertEquals(30, onDisk.getInt("presence.refresh-seconds"));
            assertEquals(7, onDisk.getInt("linking.cooldown-seconds"));
            assertEquals("", onDisk.getString("plugin.update-check-url"));
            // The running link service sees the edited 7 too, not only the file.
            assertEquals(7, test.plugin.getLinkManager().getLinkService().getConfig().cooldownSeconds());
        }
    }
}
