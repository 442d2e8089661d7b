package io.syrefen.synclink.luckperms.service;

import io.syrefen.synclink.luckperms.manager.GroupManager;
import io.syrefen.synclink.luckperms.manager.UserManager;
import io.syrefen.synclink.luckperms.model.GroupCache;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.node.types.InheritanceNode;

/**
 * High-level service controller coordinating LuckPerms operations.
 */
public class LuckPermsService {

    private final UserManager userManager;
    private final GroupManager groupManager;
    private final PrimaryGroupResolver groupResolver;
    private final GroupCache groupCache;
    private final PluginLogger logger;

    public LuckPermsService(UserManager userManager, GroupManager groupManager, PrimaryGroupResolver groupResolver, GroupCache groupCache, PluginLogger logger) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.groupResolver = groupResolver;
        this.groupCache = groupCache;
        this.logger = logger;
    }

    /**
     * Gets the primary group of a player efficiently, using caching when available.
     * 
     * @param uuid Player UUID
     * @return CompletableFuture containing the primary group
     */
    public CompletableFuture<String> getPrimaryGroup(UUID uuid) {
        String cached = groupCache.getPrimaryGroup(uuid);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return userManager.loadUser(uuid).thenApply(user -> {
            String primary = groupResolver.resolvePrimaryGroup(user);
            groupCache.putPrimaryGroup(uuid, primary);
            return primary;
        }).exceptionally(ex -> {
            logger.error("Failed to load primary group for UUID: " + uuid, ex);
            // Any load failure turns into "default" and is not cached, so the next call tries
            // again.
            return "default";
        });
    }

    /**
     * Gets all inherited groups of a player.
     * 
     * @param uuid Player UUID
     * @return CompletableFuture with set of groups
     */
    public CompletableFuture<Set<String>> getInheritedGroups(UUID uuid) {
        Set<String> cached = groupCache.getInheritedGroups(uuid);
        // An empty cached set is treated as a miss, so a player with no cached groups triggers a
        // fresh load each time.
        if (!cached.isEmpty()) {
            return CompletableFuture.completedFuture(cached);
        }

        return userManager.loadUser(uuid).thenApply(user -> {
            Set<String> groups = groupResolver.resolveInheritedGroups(user);
            groupCache.putInheritedGroups(uuid, groups);
            return groups;
        }).exceptionally(ex -> {
            logger.error("Failed to load inherited groups for UUID: " + uuid, ex);
            return Set.of("default");
        });
    }

    /**
     * Adds a new group inheritance node to player's data.
     * 
     * @param uuid Player UUID
     * @param groupName Group name to append
     * @return CompletableFuture true if added successfully
     */
    public CompletableFuture<Boolean> addGroup(UUID uuid, String groupName) {
        // An unknown group is rejected before loading the user, so no storage call is made for it.
        if (!groupManager.groupExists(groupName)) {
            logger.warn("Cannot add non-existent LuckPerms group '" + groupName + "' to UUID: " + uuid);
            return CompletableFuture.completedFuture(false);
        }

        return userManager.loadUser(uuid).thenCompose(user -> {
            InheritanceNode node = InheritanceNode.builder(groupName.toLowerCase()).build();
            user.data().add(node);
            return userManager.saveUser(user).thenApply(v -> {
                // The cache is cleared only after the save succeeds; if the save fails, the cache
                // keeps its old entries and the future gives false.
                groupCache.invalidate(uuid);
                logger.info("Added group '" + groupName + "' to player UUID: " + uuid);
                return true;
            });
        }).exceptionally(ex -> {
            logger.error("Failed to add group '" + groupName + "' to UUID: " + uuid, ex);
            return false;
        });
    }

    /**
     * Removes a group inheritance node from player's data.
     * 
     * @param uuid Player UUID
     * @param groupName Group name to remove
     * @return CompletableFuture true if removed successfully
     */
    public CompletableFuture<Boolean> removeGroup(UUID uuid, String groupName) {
        // Unlike addGroup there is no existence check, so removing an unknown group still loads
        // and saves the user and reports true.
        return userManager.loadUser(uuid).thenCompose(user -> {
            InheritanceNode node = InheritanceNode.builder(groupName.toLowerCase()).build();
            // The node is built without context, so only an inheritance node with the same name
            // and no context is removed.
            user.data().remove(node);
            return userManager.saveUser(user).thenApply(v -> {
                groupCache.invalidate(uuid);
                logger.info("Removed group '" + groupName + "' from player UUID: " + uuid);
                return true;
            });
        }).exceptionally(ex -> {
            logger.error("Failed to remove group '" + groupName + "' from UUID: " + uuid, ex);
            return false;
        });
    }

    /**
     * Sets a registered group as player's primary group.
     * 
     * @param uuid Player UUID
     * @param groupName Group name to assign
     * @return CompletableFuture true if update succeeded
     */
    public CompletableFuture<Boolean> setPrimaryGroup(UUID uuid, String groupName) {
        if (!groupManager.groupExists(groupName)) {
            return CompletableFuture.completedFuture(false);
        }

        return userManager.loadUser(uuid).thenCompose(user -> {
            // The name is lowercased here the same way GroupManager lowercases its lookups.
            user.setPrimaryGroup(groupName.toLowerCase());
            return userManager.saveUser(user).thenApply(v -> {
                groupCache.invalidate(uuid);
                logger.info("Set primary group for UUID: " + uuid + " » " + groupName);
                return true;
            });
        }).exceptionally(ex -> {
            logger.error("Failed to set primary group for UUID: " + uuid, ex);
            return false;
        });
    }

    /**
     * Retrieves the GroupManager.
     * 
     * @return GroupManager
     */
    public GroupManager getGroupManager() {
        return groupManager;
    }

    /**
     * Gets all user details aggregated into a single record.
     * 
     * @param uuid Player UUID
     * @return CompletableFuture with user details
     */
    public CompletableFuture<LuckPermsUserDetails> getUserDetails(UUID uuid) {
        return userManager.loadUser(uuid).thenApply(user -> {
            String primary = user.getPrimaryGroup();
            Set<String> inherited = groupResolver.resolveInheritedGroups(user);
            
            // Filter out primary from additional groups
            Set<String> additional = new HashSet<>(inherited);
            // Removing the primary in lowercase matches the lowercase names produced by the
            // resolver. Example: primary "VIP", inherited {vip, builder}, additional {builder}.
            additional.remove(primary.toLowerCase());

            String prefix = user.getCachedData().getMetaData().getPrefix();
            String suffix = user.getCachedData().getMetaData().getSuffix();

            return new LuckPermsUserDetails(
                    primary,
                    additional,
                    inherited,
                    prefix != null ? prefix : "",
                    suffix != null ? suffix : ""
            );
        }).exceptionally(ex -> {
            logger.error("Failed to load LuckPerms details for UUID: " + uuid, ex);
            return LuckPermsUserDetails.defaultDetails();
        });
    }

    /**
     * Forces a refresh of player's cached groups.
     * 
     * @param uuid Player UUID
     */
    public void refreshPlayer(UUID uuid) {
        groupCache.invalidate(uuid);
        // Both loads run without waiting for each other; the two futures are discarded, so
        // failures show only in the log.
        getPrimaryGroup(uuid); // Preload primary group
        getInheritedGroups(uuid); // Preload inherited
    }
}
