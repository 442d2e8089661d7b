/*
 * Each constant binds one permission node string to a human-readable description and a flag for
 * whether ordinary players should hold it by default. PermissionManager.has passes getNode() to
 * Bukkit's hasPermission, and its denial message uses the node as the placeholder value. ADMIN and
 * ROLE_ADMIN act as bypasses there: a sender holding either node passes the check for every
 * constant, before the requested node is even tested.
 */
package io.syrefen.synclink.permissions;

/**
 * Strongly-typed enumeration listing all available SyncLink permission nodes.
 */
public enum Permission {

    // General / User Permissions (Default group)
    USE("synclink.use", "Grants access to basic SyncLink user features.", true),
    /**
     * This constant and the rest of the block down to ABOUT share defaultUser true with USE; every
     * constant from STATUS onward has it false.
     */
    LINK("synclink.link", "Allows generating 6-digit linking verification codes.", true),
    UNLINK("synclink.unlink", "Allows unlinking Minecraft account from Discord.", true),
    PROFILE("synclink.profile", "Allows viewing SyncLink profile status.", true),
    SUPPORT("synclink.support", "Allows viewing support links and developer information.", true),
    PRIVACY("synclink.privacy", "Allows viewing data privacy statement.", true),
    ABOUT("synclink.about", "Allows viewing SyncLink about page.", true),

    // Admin Core Permissions
    STATUS("synclink.status", "Allows viewing SyncLink status and health report.", false),
    RELOAD("synclink.reload", "Allows hot-reloading SyncLink configurations.", false),
    SYNC("synclink.sync", "Allows manually synchronizing player roles.", false),
    SYNCALL("synclink.syncall", "Allows manually synchronizing all online players.", false),
    DEBUG("synclink.debug", "Allows toggling debug mode logging.", false),
    DIAGNOSTICS("synclink.diagnostics", "Allows generating diagnostic reports.", false),
    WHOIS("synclink.whois", "Allows administrators to inspect linked account details.", false),
    LOGS("synclink.logs", "Allows administrators to view recent audit logs.", false),
    /**
     * Holding this node alone satisfies has() for every constant, including the role-mapping ones.
     */
    ADMIN("synclink.admin", "Grants full administrative access to all SyncLink commands.", false),

    // Role Mapping Management
    ROLE_ADD("synclink.role.add", "Allows adding a LuckPerms to Discord role mapping.", false),
    ROLE_SET("synclink.role.set", "Allows updating an existing role mapping.", false),
    ROLE_REMOVE("synclink.role.remove", "Allows deleting a role mapping.", false),
    ROLE_LIST("synclink.role.list", "Allows listing all configured role mappings.", false),
    ROLE_INFO("synclink.role.info", "Allows viewing detailed info for a role mapping.", false),
    ROLE_RELOAD("synclink.role.reload", "Allows reloading roles.yml mappings dynamically.", false),
    ROLE_VERIFY("synclink.role.verify", "Allows running structural validation on role mappings.", false),

    // Role Mapping Synchronization
    ROLE_SYNC("synclink.role.sync", "Allows synchronizing players for a specific LuckPerms group.", false),
    ROLE_SYNCALL("synclink.role.syncall", "Allows synchronizing all linked players across all role mappings.", false),
    /**
     * The literal string with the asterisk is what hasPermission receives; PermissionManager
     * treats holding it as passing every check, not only the ROLE_ constants.
     */
    ROLE_ADMIN("synclink.role.*", "Grants full administrative access to all role mapping commands.", false);

    private final String node;
    private final String description;
    /**
     * It is only recorded and exposed through isDefaultUser; the permission checks in
     * PermissionManager.has do not consult it.
     */
    private final boolean defaultUser;

    Permission(String node, String description, boolean defaultUser) {
        this.node = node;
        this.description = description;
        this.defaultUser = defaultUser;
    }

    public String getNode() {
        return node;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDefaultUser() {
        return defaultUser;
    }
}
