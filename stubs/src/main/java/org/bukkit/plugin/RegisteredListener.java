// Stand-in for Paper's API (org.bukkit.plugin.RegisteredListener): one @EventHandler method of a listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

public class RegisteredListener {

    private final Listener listener;
    private final Method method;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(@NotNull Listener listener, @NotNull Method method, @NotNull EventPriority priority,
                              @NotNull Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
        method.setAccessible(true);
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull EventPriority getPriority() {
        return priority;
    }

    /** Calls the method if the event is of its parameter type; what the method throws is rethrown. */
    public void callEvent(@NotNull Event event) throws Exception {
        // The ignoreCancelled flag is stored but never checked here, whereas Bukkit's
        // RegisteredListener skips a cancelled event when it is set and wraps handler failures in
        // EventException.
        if (!method.getParameterTypes()[0].isInstance(event)) {
            return;
        }
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) e.getCause();
        }
    }
}
