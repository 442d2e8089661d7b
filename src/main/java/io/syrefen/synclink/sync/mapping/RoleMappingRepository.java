/*
 * Reads and writes role mappings in roles.yml inside the data folder, under the role-sync list
 * where each item has minecraft-rank and discord-role-id keys. Both methods are synchronized on
 * the repository instance, so calls on one instance never overlap.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class RoleMappingRepository {

    private final File dataFolder;
    private final PluginLogger logger;
    private final File rolesFile;

    public RoleMappingRepository(File dataFolder, PluginLogger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.rolesFile = new File(dataFolder, "roles.yml");
    }

    public synchronized List<RoleMappingRecord> loadAll() {
        List<RoleMappingRecord> mappings = new ArrayList<>();

        if (!rolesFile.exists()) {
            logger.warn("roles.yml does not exist in data folder!");
            return mappings;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(rolesFile);
        // Items missing either key, or blank after trimming, are skipped; values go through
        // toString, so a role ID that YAML reads as a number still becomes its digit string.
        List<Map<?, ?>> rawList = config.getMapList("role-sync");

        if (rawList != null) {
            for (Map<?, ?> entry : rawList) {
                Object mcObj = entry.get("minecraft-rank");
                Object dcObj = entry.get("discord-role-id");

                if (mcObj != null && dcObj != null) {
                    String mcGroup = mcObj.toString().trim().toLowerCase();
                    String dcRoleId = dcObj.toString().trim();

                    if (!mcGroup.isEmpty() && !dcRoleId.isEmpty()) {
                        // Only group and role ID live on disk, so every loaded record gets
                        // direction BOTH and the load time as its timestamp.
                        mappings.add(new RoleMappingRecord(mcGroup, dcRoleId, SyncDirection.BOTH, new Timestamp(System.currentTimeMillis())));
                    }
                }
            }
        }

        return mappings;
    }

    public synchronized boolean saveAll(List<RoleMappingRecord> mappings) {
        try {
            // Loading the existing file first keeps every other top-level key and replaces only
            // role-sync; for example, two records become a two-item list of ordered maps,
            // minecraft-rank before discord-role-id.
            FileConfiguration config = YamlConfiguration.loadConfiguration(rolesFile);
            List<Map<String, String>> serialList = new ArrayList<>();

            for (RoleMappingRecord record : mappings) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("minecraft-rank", record.minecraftGroup());
                entry.put("discord-role-id", record.discordRoleId());
                serialList.add(entry);
            }

            config.set("role-sync", serialList);
            config.save(rolesFile);
            logger.info("Successfully updated and saved roles.yml (" + mappings.size() + " mapping(s)).");
            return true;
        } catch (IOException e) {
            logger.error("Failed to save roles.yml to disk!", e);
            return false;
        }
    }
}
