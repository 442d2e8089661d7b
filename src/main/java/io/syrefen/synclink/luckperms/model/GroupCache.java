package io.syrefen.synclink.luckperms.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent, lightweight in-memory cache of player's group memberships.
 */
public class GroupCache {

    // Maps UUID to single primary group
    private final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    
    // Maps UUID to set of inherited group names
    private final Map<UUID, Set<String>> inheritedGroups = new ConcurrentHashMap<>();

    /**
     * Caches a player's primary group.
     * 
     * @param uuid Player UUID
     * @param primaryGroup Primary group name
     */
    public void putPrimaryGroup(UUID uuid, String primaryGroup) {
        if (uuid != null && primaryGroup != null) {
            // Primary names are kept in lowercase so that comparisons in the listener and service
            // stay case-insensitive.
            primaryGroups.put(uuid, primaryGroup.toLowerCase());
        }
    }

    /**
     * Retrieves a player's cached primary group.
     * 
     * @param uuid Player UUID
     * @return Primary group name, or null if not cached
     */
    public String getPrimaryGroup(UUID uuid) {
        return primaryGroups.get(uuid);
    }

    /**
     * Caches a set of a player's inherited groups.
     * 
     * @param uuid Player UUID
     * @param groups Set of group names
     */
    public void putInheritedGroups(UUID uuid, Set<String> groups) {
        if (uuid != null && groups != null) {
            // Set.copyOf makes an immutable snapshot, so later edits to the caller's set do not
            // leak in; it throws if the set holds a null element.
            inheritedGroups.put(uuid, Set.copyOf(groups));
        }
    }

    /**
     * Gets a player's cached set of inherited groups.
     * 
     * @param uuid Player UUID
     * @return Set of inherited groups
     */
    public Set<String> getInheritedGroups(UUID uuid) {
        // An empty set is used both for "not cached" and "cached as empty", so callers cannot tell
        // the two apart.
        return inheritedGroups.getOrDefault(uuid, Collections.emptySet());
    }

    /**
     * Clears cache for a player (e.g. on data change).
     * 
     * @param uuid Player UUID
     */
    public void invalidate(UUID uuid) {
        if (uuid != null) {
            // Both maps are cleared together so that neither keeps a stale entry while the other
            // has been reset.
            primaryGroups.remove(uuid);
            inheritedGroups.remove(uuid);
        }
    }

    /**
     * Clears the whole cache.
     */
    public void clear() {
        primaryGroups.clear();
        inheritedGroups.clear();
    }
}
