package io.syrefen.synclink.discord.cache;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guild roles keyed by role ID string, rebuilt in full by populate and updated one by one through
 * put and remove.
 */
public class RoleCache {

    private final PluginLogger logger;
    private final Map<String, Role> rolesById = new ConcurrentHashMap<>();

    public RoleCache(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Scans and populates role cache from the given guild.
     * @param guild JDA Guild object
     */
    public void populate(Guild guild) {
        // Clearing first means a null guild leaves the cache empty rather than stale.
        rolesById.clear();
        if (guild == null) return;

        for (Role role : guild.getRoles()) {
            putRole(role);
        }
        logger.info("Cached " + rolesById.size() + " Discord Role(s).");
    }

    /**
     * Safely saves a role to the cache.
     * @param role JDA Role object
     */
    public void putRole(Role role) {
        if (role != null) {
            rolesById.put(role.getId(), role);
        }
    }

    /**
     * Removes a role from the cache by ID.
     * @param roleId Target Role ID
     */
    public void removeRole(String roleId) {
        if (roleId != null) {
            rolesById.remove(roleId);
        }
    }

    public Optional<Role> getRoleById(String roleId) {
        if (roleId == null) return Optional.empty();
        return Optional.ofNullable(rolesById.get(roleId));
    }

    /**
     * Case-insensitive linear scan over all roles. If two roles differ only in case, the one
     * returned depends on map iteration order, not on role position.
     */
    public Optional<Role> getRoleByName(String name) {
        if (name == null) return Optional.empty();
        return rolesById.values().stream()
                .filter(role -> role.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    public Collection<Role> getAllRoles() {
        // Returns a live view of the map, not a copy.
        return rolesById.values();
    }

    public int size() {
        return rolesById.size();
    }

    public void clear() {
        rolesById.clear();
    }
}
