package io.syrefen.synclink.luckperms.manager;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;

/**
 * Provides null-safe access to LuckPerms registered groups.
 */
public class GroupManager {

    private final LuckPerms api;

    public GroupManager(LuckPerms api) {
        this.api = api;
    }

    /**
     * Retrieves a loaded Group instance by name.
     * 
     * @param groupName Group identifier name
     * @return Optional containing the Group if registered
     */
    public Optional<Group> getGroup(String groupName) {
        // Names are lowercased before lookup, so "VIP" and "vip" find the same group; a null name
        // or API gives empty instead of throwing.
        if (api == null || groupName == null) return Optional.empty();
        return Optional.ofNullable(api.getGroupManager().getGroup(groupName.toLowerCase()));
    }

    /**
     * Gets all loaded groups on the server.
     * 
     * @return Collection of loaded Groups
     */
    public Collection<Group> getLoadedGroups() {
        // With no API an empty immutable list comes back, so callers must not try to add to it.
        if (api == null) return Collections.emptyList();
        return api.getGroupManager().getLoadedGroups();
    }

    /**
     * Gets names of all loaded groups.
     * 
     * @return Collection of loaded Group names
     */
    public Collection<String> getLoadedGroupNames() {
        if (api == null) return Collections.emptyList();
        // Names are copied into a new list, so the result does not change when groups load or
        // unload later.
        return api.getGroupManager().getLoadedGroups().stream()
                .map(Group::getName)
                .collect(Collectors.toList());
    }

    /**
     * Checks if a group exists and is registered in LuckPerms.
     * 
     * @param groupName Name of the group
     * @return True if group is registered
     */
    public boolean groupExists(String groupName) {
        return getGroup(groupName).isPresent();
    }
}
