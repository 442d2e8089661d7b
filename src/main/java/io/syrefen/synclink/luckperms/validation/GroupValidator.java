package io.syrefen.synclink.luckperms.validation;

import io.syrefen.synclink.utils.PluginLogger;

import net.luckperms.api.LuckPerms;

/**
 * Validates LuckPerms groups exist.
 */
public class GroupValidator {

    private final PluginLogger logger;

    public GroupValidator(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Checks if a LuckPerms group exists.
     *
     * @param api       LuckPerms API instance
     * @param groupName LuckPerms group name
     * @return true if group exists
     */
    public boolean groupExists(LuckPerms api, String groupName) {
        // A null API, null name or empty name counts as a missing group without logging a warning.
        if (api == null || groupName == null || groupName.isEmpty()) {
            return false;
        }

        // The name is lowercased before lookup, so a mixed-case name from config still matches; a
        // miss is logged here rather than by the caller.
        boolean exists = api.getGroupManager().getGroup(groupName.toLowerCase()) != null;
        if (!exists) {
            logger.warn("[LuckPerms Validation] Group '" + groupName + "' does not exist in LuckPerms!");
        }
        return exists;
    }
}
