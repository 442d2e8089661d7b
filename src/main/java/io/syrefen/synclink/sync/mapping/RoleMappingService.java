/*
 * Coordinates admin changes to role mappings. Each change is checked by the validator, applied to
 * the in-memory cache and persisted by saving the whole cache through the repository. The
 * configuration is then reloaded, a log entry is written and, when an audit channel manager
 * exists, an audit embed is sent. The constructor builds the cache, repository, validator and
 * verification service and loads roles.yml at once, so the cache is filled before any caller uses
 * it. The verification service shares this cache instance, so its reports reflect every change
 * made here. The returned futures are already complete; all work runs on the calling thread.
 */
package io.syrefen.synclink.sync.mapping;

import io.syrefen.synclink.audit.LogCategory;
import io.syrefen.synclink.config.ConfigManager;
import io.syrefen.synclink.config.RoleConfig;
import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.luckperms.LuckPermsManager;
import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;

public class RoleMappingService {

    private final File dataFolder;
    private final ConfigManager configManager;
    private final LuckPermsManager luckPermsManager;
    private final DiscordManager discordManager;
    private final PluginLogger logger;

    private final RoleMappingCache cache;
    private final RoleMappingRepository repository;
    private final RoleMappingValidator validator;
    private final RoleVerificationService verificationService;

    private SyncEngine syncEngine;

    public RoleMappingService(File dataFolder, ConfigManager configManager, LuckPermsManager luckPermsManager, DiscordManager discordManager, PluginLogger logger) {
        this.dataFolder = dataFolder;
        this.configManager = configManager;
        this.luckPermsManager = luckPermsManager;
        this.discordManager = discordManager;
        this.logger = logger;

        this.cache = new RoleMappingCache();
        this.repository = new RoleMappingRepository(dataFolder, logger);
        this.validator = new RoleMappingValidator(luckPermsManager, discordManager, logger);
        this.verificationService = new RoleVerificationService(cache, luckPermsManager, discordManager);

        loadMappingsFromDisk();
    }

    public void setSyncEngine(SyncEngine syncEngine) {
        this.syncEngine = syncEngine;
    }

    /**
     * setAll clears the cache before refilling it, so mappings deleted from roles.yml also vanish
     * from memory; synchronized keeps two reloads on this instance from interleaving.
     */
    public synchronized void loadMappingsFromDisk() {
        cache.setAll(repository.loadAll());
        updateConfigManager();
        logger.info("Loaded " + cache.size() + " role mapping(s) into memory cache.");
    }

    /**
     * Does nothing without a ConfigManager; otherwise it reloads the configuration after each
     * change to the mapping set.
     */
    private void updateConfigManager() {
        if (configManager != null) {
            List<RoleConfig.RoleMapping> list = new ArrayList<>();
            for (RoleMappingRecord record : cache.getAll()) {
                list.add(new RoleConfig.RoleMapping(record.minecraftGroup(), record.discordRoleId()));
            }
            configManager.reloadConfigs();
        }
    }

    public CompletableFuture<RoleMappingValidator.ValidationResult> addMapping(String mcGroup, String discordRoleId, CommandSender admin) {
        // With isUpdate false, a group that already has a mapping is rejected as
        // DUPLICATE_MINECRAFT_GROUP; any result other than VALID returns before anything changes.
        RoleMappingValidator.ValidationResult result = validator.validateMapping(mcGroup, discordRoleId, cache, false);
        if (result != RoleMappingValidator.ValidationResult.VALID) {
            return CompletableFuture.completedFuture(result);
        }

        // Validation has passed, so both values are non-blank here, and normalizing again yields
        // the same keys the validator checked.
        String groupLower = mcGroup.trim().toLowerCase();
        String roleId = discordRoleId.trim();

        RoleMappingRecord record = new RoleMappingRecord(groupLower, roleId, SyncDirection.BOTH, new Timestamp(System.currentTimeMillis()));
        cache.put(record);
        // The whole cache is written, not just the new record, because the repository rewrites the
        // role-sync list as one unit.
        repository.saveAll(cache.getAll());
        updateConfigManager();

        String adminName = admin != null ? admin.getName() : "Console";
        logger.admin(admin, "/synclink role add " + groupLower + " " + roleId);
        logger.info("ROLE MAPPING ADDED » LuckPerms: " + groupLower + " ↔ Discord Role: " + roleId + " by " + adminName);

        if (logger.getDiscordAuditChannelManager() != null) {
            Map<String, String> details = new LinkedHashMap<>();
            details.put("Action", "Role Mapping Added");
            details.put("Administrator", adminName);
            details.put("LuckPerms Group", groupLower);
            details.put("Discord Role ID", roleId);
            
            // The role's display name is added only when the bot is ready and both guild and role
            // are found; otherwise the embed lists the ID alone.
            Guild guild = (discordManager != null && discordManager.isReady() && discordManager.getGuildCache() != null) ? discordManager.getGuildCache().getGuild() : null;
            if (guild != null) {
                Role role = guild.getRoleById(roleId);
                if (role != null) {
                    details.put("Discord Role Name", "@" + role.getName());
                }
            }
            logger.getDiscordAuditChannelManager().dispatchAuditEmbed(LogCategory.ADMIN, "ROLE MAPPING ADDED", "A new role synchronization mapping was added.", details);
        }

        return CompletableFuture.completedFuture(RoleMappingValidator.ValidationResult.VALID);
    }

    public CompletableFuture<RoleMappingValidator.ValidationResult> setMapping(String mcGroup, String discordRoleId, CommandSender admin) {
        // With isUpdate true an existing mapping for the group may be replaced, but a role ID
        // already bound to a different group still fails.
        RoleMappingValidator.ValidationResult result = validator.validateMapping(mcGroup, discordRoleId, cache, true);
        if (result != RoleMappingValidator.ValidationResult.VALID) {
            return CompletableFuture.completedFuture(result);
        }

        String groupLower = mcGroup.trim().toLowerCase();
        String roleId = discordRoleId.trim();

        Optional<RoleMappingRecord> oldOpt = cache.getByGroup(groupLower);
        // Read before the put so the log and audit entry can show the previous role ID, or None
        // when the group had no mapping.
        String oldRoleId = oldOpt.map(RoleMappingRecord::discordRoleId).orElse("None");

        RoleMappingRecord record = new RoleMappingRecord(groupLower, roleId, SyncDirection.BOTH, new Timestamp(System.currentTimeMillis()));
        // put overwrites the group key and drops the previous role ID's entry from the role index.
        cache.put(record);
        repository.saveAll(cache.getAll());
        updateConfigManager();

        String adminName = admin != null ? admin.getName() : "Console";
        logger.admin(admin, "/synclink role set " + groupLower + " " + roleId);
        logger.info("ROLE MAPPING UPDATED » LuckPerms: " + groupLower + " ↔ Discord Role: " + oldRoleId + " -> " + roleId + " by " + adminName);

        if (logger.getDiscordAuditChannelManager() != null) {
            Map<String, String> details = new LinkedHashMap<>();
            details.put("Action", "Role Mapping Updated");
            details.put("Administrator", adminName);
            details.put("LuckPerms Group", groupLower);
            details.put("Old Role ID", oldRoleId);
            details.put("New Role ID", roleId);
            logger.getDiscordAuditChannelManager().dispatchAuditEmbed(LogCategory.ADMIN, "ROLE MAPPING UPDATED", "Role mapping updated successfully.", details);
        }

        return CompletableFuture.completedFuture(RoleMappingValidator.ValidationResult.VALID);
    }

    public boolean removeMapping(String mcGroup, CommandSender admin) {
        // Blank input and unknown groups both return false, and then nothing is saved, logged or
        // audited.
        if (mcGroup == null || mcGroup.trim().isEmpty()) return false;

        String groupLower = mcGroup.trim().toLowerCase();
        // removeByGroup also drops the matching role index entry, so getByRoleId stops finding
        // this group's role.
        Optional<RoleMappingRecord> removed = cache.removeByGroup(groupLower);
        if (removed.isPresent()) {
            repository.saveAll(cache.getAll());
            updateConfigManager();

            String adminName = admin != null ? admin.getName() : "Console";
            logger.admin(admin, "/synclink role remove " + groupLower);
            logger.info("ROLE MAPPING REMOVED » LuckPerms: " + groupLower + " (Old Role ID: " + removed.get().discordRoleId() + ") by " + adminName);

            if (logger.getDiscordAuditChannelManager() != null) {
                Map<String, String> details = new LinkedHashMap<>();
                details.put("Action", "Role Mapping Removed");
                details.put("Administrator", adminName);
                details.put("LuckPerms Group", groupLower);
                details.put("Removed Role ID", removed.get().discordRoleId());
                logger.getDiscordAuditChannelManager().dispatchAuditEmbed(LogCategory.ADMIN, "ROLE MAPPING REMOVED", "Role mapping deleted from roles.yml.", details);
            }

            return true;
        }
        return false;
    }

    public Optional<RoleMappingRecord> getMapping(String mcGroup) {
        return cache.getByGroup(mcGroup);
    }

    public List<RoleMappingRecord> getAllMappings() {
        return cache.getAll();
    }

    public RoleVerificationService.VerificationReport verifyMappings() {
        return verificationService.verifyAll();
    }

    /**
     * Returns the live cache shared with the verification service; changes made through it are not
     * written to roles.yml.
     */
    public RoleMappingCache getCache() {
        return cache;
    }

    public RoleMappingValidator getValidator() {
        return validator;
    }
}
