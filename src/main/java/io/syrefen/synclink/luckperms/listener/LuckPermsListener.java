package io.syrefen.synclink.luckperms.listener;

import io.syrefen.synclink.api.events.PlayerGroupAddedEvent;
import io.syrefen.synclink.api.events.PlayerGroupRemovedEvent;
import io.syrefen.synclink.api.events.PrimaryGroupChangedEvent;
import io.syrefen.synclink.luckperms.model.GroupCache;
import io.syrefen.synclink.luckperms.service.PrimaryGroupResolver;
import io.syrefen.synclink.utils.EventUtil;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Listens to LuckPerms events and synchronizes updates to the plugin.
 */
public class LuckPermsListener {

    private final GroupCache groupCache;
    private final PrimaryGroupResolver groupResolver;
    private final PluginLogger logger;
    
    // Collection of subscriptions to close during shutdown
    private final List<EventSubscription<?>> subscriptions = new ArrayList<>();

    public LuckPermsListener(GroupCache groupCache, PrimaryGroupResolver groupResolver, PluginLogger logger) {
        this.groupCache = groupCache;
        this.groupResolver = groupResolver;
        this.logger = logger;
    }

    /**
     * Registers the LuckPerms event bus subscriptions.
     * 
     * @param api Connected LuckPerms API
     */
    public void register(LuckPerms api) {
        // A null API leaves the listener with no subscriptions, so unregister() later has nothing
        // to close.
        if (api == null) return;
        EventBus eventBus = api.getEventBus();

        // 1. Subscribe to when a user's caching data is recalculated (fires whenever their permissions/groups change)
        subscriptions.add(eventBus.subscribe(UserDataRecalculateEvent.class, event -> {
            UUID uuid = event.getUser().getUniqueId();
            // Read the old value before overwriting it; after the put below, the comparison would
            // always see the new group.
            String oldGroup = groupCache.getPrimaryGroup(uuid);
            String newGroup = groupResolver.resolvePrimaryGroup(event.getUser());
            
            // Update the groups cache
            groupCache.putPrimaryGroup(uuid, newGroup);
            groupCache.putInheritedGroups(uuid, groupResolver.resolveInheritedGroups(event.getUser()));

            // If primary group changed, trigger custom event
            if (oldGroup != null && !oldGroup.equalsIgnoreCase(newGroup)) {
                logger.info("Primary group changed for player " + uuid + ": " + oldGroup + " » " + newGroup);
                EventUtil.callEvent(new PrimaryGroupChangedEvent(uuid, oldGroup, newGroup));
            }
        }));

        // 2. Subscribe to when a node is added
        subscriptions.add(eventBus.subscribe(NodeAddEvent.class, event -> {
            // Only group-membership nodes on users matter; permission nodes and changes to groups
            // themselves are ignored.
            if (event.isUser() && event.getNode().getType() == NodeType.INHERITANCE) {
                UUID uuid = ((User) event.getTarget()).getUniqueId();
                InheritanceNode node = (InheritanceNode) event.getNode();
                String groupName = node.getGroupName();
                
                // The cached primary is kept through the invalidation, so the recalculation that
                // follows compares against it and raises a PrimaryGroupChangedEvent when it changed.
                String primary = groupCache.getPrimaryGroup(uuid);
                groupCache.invalidate(uuid);
                groupCache.putPrimaryGroup(uuid, primary);
                logger.info("Group node added to player " + uuid + ": " + groupName);
                EventUtil.callEvent(new PlayerGroupAddedEvent(uuid, groupName));
            }
        }));

        // 3. Subscribe to when a node is removed
        subscriptions.add(eventBus.subscribe(NodeRemoveEvent.class, event -> {
            if (event.isUser() && event.getNode().getType() == NodeType.INHERITANCE) {
                UUID uuid = ((User) event.getTarget()).getUniqueId();
                InheritanceNode node = (InheritanceNode) event.getNode();
                String groupName = node.getGroupName();
                
                String primary = groupCache.getPrimaryGroup(uuid);
                groupCache.invalidate(uuid);
                groupCache.putPrimaryGroup(uuid, primary);
                logger.info("Group node removed from player " + uuid + ": " + groupName);
                EventUtil.callEvent(new PlayerGroupRemovedEvent(uuid, groupName));
            }
        }));

        logger.info("Listening for group updates");
    }

    /**
     * Unregisters all LuckPerms event subscriptions.
     */
    public void unregister() {
        // Each closed subscription stops its handler; clearing afterwards lets register() be
        // called again without closing the same subscriptions twice.
        for (EventSubscription<?> sub : subscriptions) {
            sub.close();
        }
        subscriptions.clear();
    }
}
