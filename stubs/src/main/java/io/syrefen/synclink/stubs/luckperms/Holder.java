// Stand-in for LuckPerms (not the real plug-in): one user or group held in memory, backing the API's
// User or Group, its NodeMap (data()), its CachedDataManager and CachedMetaData.
package io.syrefen.synclink.stubs.luckperms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.DataType;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;

/**
 * Nodes carry no contexts or expiry. The primary group is the stored value ("stored" calculation):
 * "default" for a new user, changed by setPrimaryGroup, and moved to the first remaining parent (or
 * "default") when its inheritance node is removed. Every change raises its node event and then a
 * UserDataRecalculateEvent for the user, or for each loaded user inheriting the changed group.
 */
final class Holder {

    /** Backs InheritanceNode, PrefixNode and SuffixNode; keys as LuckPerms writes them. */
    record NodeData(String key, String group, String meta, int priority) {
        static InheritanceNode inheritance(String group) {
            String g = group.toLowerCase(Locale.ROOT);
            return Proxies.of(InheritanceNode.class, new NodeData("group." + g, g, null, 0));
        }

        static Node chat(boolean prefix, int priority, String value) {
            String type = prefix ? "prefix" : "suffix";
            NodeData data = new NodeData(type + "." + priority + "." + value, null, value, priority);
            return prefix ? Proxies.of(PrefixNode.class, data) : Proxies.of(SuffixNode.class, data);
        }

        public String getKey() { return key; }
        /**
         * Always true here, so no node is ever negated; in LuckPerms a node's value can be false.
         */
        public boolean getValue() { return true; }
        public String getGroupName() { return group; }
        public String getMetaValue() { return meta; }
        public int getPriority() { return priority; }
    }

    /** Backs InheritanceNode.Builder (InheritanceNode.builder(group).build()). */
    static final class InheritanceBuilder {
        private String group;
        public InheritanceBuilder group(String group) { this.group = group; return this; }
        public InheritanceNode build() { return NodeData.inheritance(group); }
    }

    private final LuckPermsStandIn lp;
    private final UUID uuid;             // null for a group
    volatile String name;                // group name, or username (may be null)
    private volatile String primary = "default";
    final List<Node> nodes = new CopyOnWriteArrayList<>();
    final PermissionHolder self;
    private final NodeMap data;
    private final CachedDataManager cached;
    private final CachedMetaData meta;

    Holder(LuckPermsStandIn lp, UUID uuid, String name) {
        this.lp = lp;
        this.uuid = uuid;
        this.name = name;
        this.self = uuid == null ? Proxies.of(Group.class, this) : Proxies.of(User.class, this);
        this.data = Proxies.of(NodeMap.class, this);
        this.cached = Proxies.of(CachedDataManager.class, this);
        this.meta = Proxies.of(CachedMetaData.class, this);
        if (uuid != null) nodes.add(NodeData.inheritance("default"));
    }

    boolean isUser() { return uuid != null; }

    // User / Group
    public UUID getUniqueId() { return uuid; }
    public String getUsername() { return name; }
    public String getName() { return name; }
    public String getPrimaryGroup() { return primary; }

    public DataMutateResult setPrimaryGroup(String group) {
        String g = group.toLowerCase(Locale.ROOT);
        if (parents().noneMatch(g::equals)) {
            throw new IllegalStateException("User " + uuid + " is not a member of group " + g);
        }
        if (g.equals(primary)) return DataMutateResult.FAIL_ALREADY_HAS;
        primary = g;
        lp.recalculate(this);
        return DataMutateResult.SUCCESS;
    }

    // PermissionHolder
    public Collection<Node> getNodes() { return List.copyOf(nodes); }

    public <T extends Node> Collection<T> getNodes(NodeType<T> type) {
        return nodes.stream().filter(type::matches).map(type::cast).toList();
    }

    public NodeMap data() { return data; }

    public CachedDataManager getCachedData() { return cached; }

    /** Direct parents, then what they inherit, each once (the whole tree, whatever the options). */
    public Collection<Group> getInheritedGroups(net.luckperms.api.query.QueryOptions options) {
        return inheritedHolders().stream().map(h -> (Group) h.self).toList();
    }

    Set<Holder> inheritedHolders() {
        Set<Holder> out = new LinkedHashSet<>();
        collect(this, out);
        return out;
    }

    private void collect(Holder from, Set<Holder> out) {
        List<Holder> next = new ArrayList<>();
        from.parents().map(lp.groups::get).filter(g -> g != null && g != this && out.add(g)).forEach(next::add);
        next.forEach(g -> collect(g, out));
    }

    Stream<String> parents() {
        return getNodes(NodeType.INHERITANCE).stream().map(InheritanceNode::getGroupName);
    }

    // NodeMap
    public DataMutateResult add(Node node) {
        synchronized (this) {
            if (nodes.contains(node)) return DataMutateResult.FAIL_ALREADY_HAS;
            nodes.add(node);
        }
        lp.post(NodeAddEvent.class, "getTarget", self, "getDataType", DataType.NORMAL,
                "getDataAfter", Set.copyOf(nodes), "getNode", node);
        lp.recalculate(this);
        return DataMutateResult.SUCCESS;
    }

    public DataMutateResult remove(Node node) {
        synchronized (this) {
            if (!nodes.remove(node)) return DataMutateResult.FAIL_LACKS;
            if (isUser() && node instanceof InheritanceNode i && i.getGroupName().equals(primary)) {
                primary = parents().findFirst().orElse("default");
            }
        }
        lp.post(NodeRemoveEvent.class, "getTarget", self, "getDataType", DataType.NORMAL,
                "getDataAfter", Set.copyOf(nodes), "getNode", node);
        lp.recalculate(this);
        return DataMutateResult.SUCCESS;
    }

    // CachedDataManager / CachedMetaData
    public CachedMetaData getMetaData() { return meta; }
    public String getPrefix() { return chatMeta(NodeType.PREFIX); }
    public String getSuffix() { return chatMeta(NodeType.SUFFIX); }

    /** The highest-priority value among this holder's and its inherited groups' nodes, or null. */
    private String chatMeta(NodeType<? extends ChatMetaNode<?, ?>> type) {
        return Stream.concat(Stream.of(this), inheritedHolders().stream())
                .flatMap(h -> h.getNodes(type).stream())
                .max(Comparator.comparingInt(ChatMetaNode::getPriority))
                .map(ChatMetaNode::getMetaValue).orElse(null);
    }

    @Override
    public String toString() {
        return (isUser() ? "User(" + uuid + ", " : "Group(") + name + ")";
    }
}
