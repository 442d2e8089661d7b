// Stand-in for Paper's plugin manager (host side of org.bukkit.plugin.PluginManager): plug-ins, events, permissions.
package io.syrefen.synclink.stubs.server;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StubPluginManager implements PluginManager {

    private final StubServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StubPluginManager(StubServer server) {
        this.server = server;
    }

    /** Adds a loaded (not yet enabled) plug-in and the permissions its plugin.yml declares. */
    void add(JavaPlugin plugin) {
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name `" + plugin.getName() + "'");
        }
        plugins.add(plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            // Keys are the permission names exactly as declared, with no lower-casing, whereas
            // Bukkit's addPermission lower-cases a name before it checks for a duplicate and
            // stores it, so here two names that differ only in case both register.
            if (permissions.putIfAbsent(permission.getName(), permission) != null) {
                server.getLogger().warning("Plugin " + plugin.getDescription().getFullName()
                        + " tried to register permission '" + permission.getName() + "' but it's already registered");
            }
        }
    }

    /** Declared permissions by (lower-case) name. */
    Map<String, Permission> permissions() {
        return permissions;
    }

    @Override
    public void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString()
                        + "\" in " + listener.getClass());
                continue;
            }
            handlerList(method.getParameterTypes()[0])
                    .register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The static getHandlerList() of the event class or the nearest superclass declaring one. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // Look in the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Cannot get the handler list of " + type.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(@NotNull Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.isStopping()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    @Override
    public @Nullable Plugin getPlugin(@NotNull String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public @NotNull Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(@NotNull String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Registers its commands, then onEnable; if that throws, the plug-in is logged and disabled again. */
    @Override
    public void enablePlugin(@NotNull Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        // Unlike Paper, which fires a PluginEnableEvent once onEnable has returned, this stub
        // fires no event when a plug-in is enabled.
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        server.commands().registerAll(plugin);
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then its tasks are cancelled and its listeners and services unregistered. */
    @Override
    public void disablePlugin(@NotNull Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // Paper fires a PluginDisableEvent just before onDisable runs; this stub fires none.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables all plug-ins, the last loaded first. */
    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }
}
