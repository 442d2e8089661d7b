package io.syrefen.synclink.luckperms.service;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;

/**
 * Resolves a player's primary group and inherited group set, handling missing user data.
 */
public class PrimaryGroupResolver {

    /**
     * Safely resolves a player's primary group. Falls back to "default" if the user is null.
     * 
     * @param user LuckPerms user object
     * @return Primary group name
     */
    public String resolvePrimaryGroup(User user) {
        if (user == null) {
            return "default";
        }
        // The result is lowercased so it matches the cache's lowercase keys and the names in the
        // inherited set.
        return user.getPrimaryGroup().toLowerCase();
    }

    /**
     * Resolves all groups of the user from the primary group, inheritance nodes and inherited groups.
     * 
     * @param user LuckPerms user object
     * @return Set of lowercase group names
     */
    public Set<String> resolveInheritedGroups(User user) {
        if (user == null) {
            return Set.of("default");
        }

        Set<String> groups = new HashSet<>();
        // The primary group is added even if the user has no inheritance node for it.
        groups.add(resolvePrimaryGroup(user));

        // Extract explicit group inheritance nodes
        Set<String> nodeGroups = user.getNodes(NodeType.INHERITANCE).stream()
                .map(InheritanceNode::getGroupName)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        groups.addAll(nodeGroups);

        // Add groups inherited under the default contextual query options
        Set<String> queryGroups = user.getInheritedGroups(QueryOptions.defaultContextualOptions()).stream()
                .map(g -> g.getName().toLowerCase())
                .collect(Collectors.toSet());

        groups.addAll(queryGroups);

        // Every name is lowercase and duplicates collapse; the set is never empty because the
        // primary group is always in it.
        return groups;
    }
}
