// Stand-in for LuckPerms (not the real plug-in): groups and users in memory behind the
// net.luckperms.api.LuckPerms interface, its event bus, and the console's `lp` words.
package io.syrefen.synclink.stubs.luckperms;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;

/**
 * The stand-in's state and its API. Events are delivered on the thread making the change, in
 * subscription order; a handler's exception is printed and the next handler still runs. Users are
 * created on first load (or first mention in the console) with "default" as primary group.
 */
public final class LuckPermsStandIn {

    private static volatile LuckPermsStandIn registered;

    final Map<String, Holder> groups = new ConcurrentSkipListMap<>();
    private final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final LuckPerms api;
    private volatile Function<String, UUID> playerLookup = LuckPermsStandIn::offlineUuid;
    volatile Consumer<String> printer = System.out::println;

    public LuckPermsStandIn() {
        this.api = Proxies.of(LuckPerms.class, new Api());
        groups.put("default", new Holder(this, null, "default"));
    }

    /** The stand-in registered with LuckPermsProvider, or null. */
    public static LuckPermsStandIn get() {
        return registered;
    }

    public LuckPerms api() {
        return api;
    }

    /** Registers {@link #api()} with LuckPermsProvider (its register method is package-private). */
    public void register() {
        callProvider("register", api);
        registered = this;
    }

    public void unregister() {
        if (registered != this) return;
        callProvider("unregister");
        registered = null;
    }

    private static void callProvider(String name, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(name,
                    Arrays.stream(args).map(a -> LuckPerms.class).toArray(Class<?>[]::new));
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + name + " with LuckPermsProvider", e);
        }
    }

    /** How the console turns a player name into a UUID; null means unknown. Default: offline UUID. */
    void setPlayerLookup(Function<String, UUID> lookup) {
        this.playerLookup = lookup;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- model ----

    Holder user(UUID uuid, String name) {
        Holder h = users.computeIfAbsent(uuid, u -> new Holder(this, u, name));
        if (name != null) h.name = name;
        return h;
    }

    <T extends LuckPermsEvent> void post(Class<T> type, Object... namesAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        values.put("getLuckPerms", api);
        values.put("getEventType", type);
        T event = Proxies.of(type, values);
        for (Subscription s : subscriptions) {
            if (!s.active || !s.type.isAssignableFrom(type)) continue;
            try {
                @SuppressWarnings("unchecked") Consumer<Object> handler = (Consumer<Object>) s.handler;
                handler.accept(event);
            } catch (Throwable t) {
                System.err.println("[LuckPerms] A " + type.getSimpleName() + " handler failed:");
                t.printStackTrace();
            }
        }
    }

    /** A UserDataRecalculateEvent for the user, or for each loaded user inheriting the group. */
    void recalculate(Holder changed) {
        for (Holder u : changed.isUser() ? List.of(changed) : affectedUsers(changed)) {
            post(UserDataRecalculateEvent.class, "getUser", u.self, "getData", ((User) u.self).getCachedData());
        }
    }

    private List<Holder> affectedUsers(Holder group) {
        return users.values().stream().filter(u -> u.inheritedHolders().contains(group)).toList();
    }

    // ---- the API: one object backs LuckPerms, UserManager, GroupManager, EventBus and the registries ----

    private final class Api {
        private final UserManager userManager = Proxies.of(UserManager.class, this);
        private final GroupManager groupManager = Proxies.of(GroupManager.class, this);
        private final EventBus eventBus = Proxies.of(EventBus.class, this);
        private final NodeBuilderRegistry nodeBuilders = Proxies.of(NodeBuilderRegistry.class, this);
        private final QueryOptionsRegistry queryOptions = Proxies.of(QueryOptionsRegistry.class, this);
        private final QueryOptions contextual = Proxies.of(QueryOptions.class, "QueryOptions(defaultContextual)");

        public UserManager getUserManager() { return userManager; }
        public GroupManager getGroupManager() { return groupManager; }
        public EventBus getEventBus() { return eventBus; }
        public NodeBuilderRegistry getNodeBuilderRegistry() { return nodeBuilders; }
        public QueryOptionsRegistry getQueryOptionsRegistry() { return queryOptions; }

        /**
         * Here loadUser does not read from storage. It completes at once with the in-memory user,
         * which is created if it does not exist yet. In LuckPerms, loadUser loads the user's data
         * from its storage.
         */
        public CompletableFuture<User> loadUser(UUID uuid, String username) {
            return CompletableFuture.completedFuture((User) user(uuid, username).self);
        }

        public User getUser(UUID uuid) {
            Holder h = users.get(uuid);
            return h == null ? null : (User) h.self;
        }

        /**
         * In this stub, saveUser stores nothing and returns a future that has already completed.
         * In LuckPerms, saveUser writes the user's data to its storage.
         */
        public CompletableFuture<Void> saveUser(User user) { return CompletableFuture.completedFuture(null); }

        public Group getGroup(String name) {
            Holder h = groups.get(name.toLowerCase(Locale.ROOT));
            return h == null ? null : (Group) h.self;
        }

        public Set<Group> getLoadedGroups() {
            return groups.values().stream().map(h -> (Group) h.self).collect(Collectors.toUnmodifiableSet());
        }

        public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Class<T> type, Consumer<? super T> handler) {
            Subscription s = new Subscription(type, handler);
            subscriptions.add(s);
            @SuppressWarnings("unchecked") EventSubscription<T> sub = Proxies.of(EventSubscription.class, s);
            return sub;
        }

        /**
         * This stub ignores the plugin argument, so the subscription stays until close() is
         * called. In LuckPerms, a subscription made with a plugin is ended automatically when that
         * plugin is disabled.
         */
        public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Object plugin, Class<T> type, Consumer<? super T> handler) {
            return subscribe(type, handler);
        }

        public InheritanceNode.Builder forInheritance() {
            return Proxies.of(InheritanceNode.Builder.class, new Holder.InheritanceBuilder());
        }

        public QueryOptions defaultContextualOptions() { return contextual; }

        @Override
        public String toString() { return "LuckPerms stand-in"; }
    }

    /** Backs EventSubscription; close() stops delivery. */
    private final class Subscription {
        final Class<?> type;
        final Consumer<?> handler;
        volatile boolean active = true;

        Subscription(Class<?> type, Consumer<?> handler) {
            this.type = type;
            this.handler = handler;
        }

        public Class<?> getEventClass() { return type; }
        public boolean isActive() { return active; }
        public Consumer<?> getHandler() { return handler; }

        public void close() {
            active = false;
            subscriptions.remove(this);
        }
    }

    // ---- console ----

    /** Runs an `lp` line (with or without the leading "lp"), prints its reply (in the server: on its console) and returns it. */
    public String handle(String[] words) {
        List<String> w = new ArrayList<>(Arrays.asList(words));
        if (!w.isEmpty() && (w.get(0).equalsIgnoreCase("lp") || w.get(0).equalsIgnoreCase("luckperms"))) w.remove(0);
        String reply;
        try {
            reply = run(w);
        } catch (IllegalArgumentException | IllegalStateException e) {
            reply = e.getMessage();
        }
        reply.lines().forEach(line -> printer.accept("[LuckPerms] " + line));
        return reply;
    }

    private static final String USAGE = String.join("\n",
            "Usage: lp creategroup <group> | lp deletegroup <group> | lp listgroups",
            "       lp user <name> info | lp user <name> parent add|remove|set|switchprimarygroup <group>",
            "       lp group <group> parent add|remove <group>",
            "       lp user|group <name> meta setprefix|setsuffix <priority> <text>");

    private String run(List<String> w) {
        String cmd = w.isEmpty() ? "" : w.get(0).toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "creategroup" -> {
                String g = arg(w, 1);
                if (groups.putIfAbsent(g, new Holder(this, null, g)) != null) return g + " already exists!";
                return g + " was successfully created.";
            }
            case "deletegroup" -> {
                String g = arg(w, 1);
                if (g.equals("default")) return "The default group cannot be deleted.";
                List<Holder> affected = affectedUsers(existingGroup(g));
                groups.remove(g);
                affected.forEach(this::recalculate);
                return "Successfully deleted group " + g + ".";
            }
            case "listgroups" -> {
                return "Groups (" + groups.size() + "):\n" + groups.keySet().stream()
                        .map(g -> "- " + g).collect(Collectors.joining("\n"));
            }
            case "user", "group" -> {
                boolean user = cmd.equals("user");
                Holder h = user ? userNamed(w.get(1)) : existingGroup(arg(w, 1));
                String who = h.name == null ? w.get(1) : h.name;
                String sub = arg(w, 2);
                if (user && sub.equals("info")) return info(h);
                if (sub.equals("parent")) return parent(h, who, arg(w, 3), arg(w, 4));
                if (sub.equals("meta")) return meta(h, who, w);
                return USAGE;
            }
            default -> {
                return USAGE;
            }
        }
    }

    private static String arg(List<String> w, int i) {
        if (w.size() <= i) throw new IllegalArgumentException(USAGE);
        return w.get(i).toLowerCase(Locale.ROOT);
    }

    private Holder existingGroup(String g) {
        Holder h = groups.get(g);
        if (h == null) throw new IllegalArgumentException("A group named " + g + " could not be found.");
        return h;
    }

    /** A UUID, a loaded user's name, or a name the player lookup knows; loads the user. */
    private Holder userNamed(String name) {
        if (name.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}")) return user(UUID.fromString(name), null);
        for (Holder u : users.values()) {
            if (name.equalsIgnoreCase(u.name)) return u;
        }
        UUID uuid = playerLookup.apply(name);
        if (uuid == null) throw new IllegalArgumentException("A user for " + name + " could not be found.");
        return user(uuid, name);
    }

    private String parent(Holder h, String who, String action, String g) {
        existingGroup(g);
        Node node = Holder.NodeData.inheritance(g);
        switch (action) {
            case "add" -> {
                return h.add(node) == DataMutateResult.SUCCESS
                        ? who + " now inherits permissions from " + g + "."
                        : who + " already inherits from " + g + ".";
            }
            case "remove" -> {
                return h.remove(node) == DataMutateResult.SUCCESS
                        ? who + " no longer inherits permissions from " + g + "."
                        : who + " does not inherit from " + g + ".";
            }
            case "set", "switchprimarygroup" -> {
                if (!h.isUser()) break;
                User u = (User) h.self;
                if (action.equals("set")) {
                    h.add(node);
                } else if (h.parents().noneMatch(g::equals)) {
                    return who + " must be a member of " + g + " first (lp user " + who + " parent add " + g + ").";
                }
                u.setPrimaryGroup(g);
                if (action.equals("set")) {
                    u.getNodes(NodeType.INHERITANCE).stream().filter(n -> !n.equals(node)).forEach(h::remove);
                }
                return action.equals("set")
                        ? who + " had their existing parent groups cleared, and now only inherits " + g + "."
                        : who + "'s primary group was set to " + g + ".";
            }
            default -> { }
        }
        return USAGE;
    }

    private String meta(Holder h, String who, List<String> w) {
        String action = arg(w, 3);
        if (!action.equals("setprefix") && !action.equals("setsuffix") || w.size() < 6) return USAGE;
        boolean prefix = action.equals("setprefix");
        int priority;
        try {
            priority = Integer.parseInt(w.get(4));
        } catch (NumberFormatException e) {
            return "Priority must be a number: " + w.get(4);
        }
        String text = String.join(" ", w.subList(5, w.size())).replaceAll("^\"(.*)\"$", "$1");
        NodeType<?> type = prefix ? NodeType.PREFIX : NodeType.SUFFIX;
        h.getNodes(type).stream()
                .filter(n -> ((ChatMetaNode<?, ?>) n).getPriority() == priority)
                .forEach(h::remove);
        h.add(Holder.NodeData.chat(prefix, priority, text));
        return "Set " + (prefix ? "prefix" : "suffix") + " \"" + text + "\" at priority " + priority + " for " + who + ".";
    }

    private String info(Holder h) {
        User u = (User) h.self;
        String prefix = h.getPrefix();
        String suffix = h.getSuffix();
        return String.join("\n",
                "> User Info: " + (h.name == null ? "(unknown name)" : h.name),
                "- UUID: " + u.getUniqueId(),
                "- Primary Group: " + u.getPrimaryGroup(),
                "- Parent Groups: " + h.parents().collect(Collectors.joining(", ")),
                "- Inherited Groups: " + h.inheritedHolders().stream().map(g -> g.name).collect(Collectors.joining(", ")),
                "- Prefix: " + (prefix == null ? "None" : "\"" + prefix + "\""),
                "- Suffix: " + (suffix == null ? "None" : "\"" + suffix + "\""));
    }
}
