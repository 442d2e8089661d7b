/*
 * Mirrors role creation, deletion, renaming and reordering into the role cache. Creations and
 * updates pass the event's current role to putRole, while deletions remove the role by ID. Only
 * creation and deletion are logged.
 */
package io.syrefen.synclink.discord.listeners;

import io.syrefen.synclink.discord.cache.RoleCache;
import net.dv8tion.jda.api.events.role.RoleCreateEvent;
import net.dv8tion.jda.api.events.role.RoleDeleteEvent;
import net.dv8tion.jda.api.events.role.update.RoleUpdateNameEvent;
import net.dv8tion.jda.api.events.role.update.RoleUpdatePositionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import io.syrefen.synclink.utils.PluginLogger;

public class RoleEventListener extends ListenerAdapter {

    private final RoleCache roleCache;
    private final PluginLogger logger;

    public RoleEventListener(RoleCache roleCache, PluginLogger logger) {
        this.roleCache = roleCache;
        this.logger = logger;
    }

    @Override
    public void onRoleCreate(RoleCreateEvent event) {
        roleCache.putRole(event.getRole());
        logger.debug("Cached new Discord role: " + event.getRole().getName());
    }

    @Override
    public void onRoleDelete(RoleDeleteEvent event) {
        roleCache.removeRole(event.getRole().getId());
        // The deleted role's name and ID are still read from the event for the log line after it
        // has left the cache.
        logger.debug("Removed Discord role from cache: " + event.getRole().getName() + " (" + event.getRole().getId() + ")");
    }

    @Override
    public void onRoleUpdateName(RoleUpdateNameEvent event) {
        roleCache.putRole(event.getRole());
    }

    @Override
    public void onRoleUpdatePosition(RoleUpdatePositionEvent event) {
        // A position change is re-cached so the stored role carries its new place in the guild's
        // role order.
        roleCache.putRole(event.getRole());
    }
}
