// Stand-in for Paper's API (org.bukkit.event.HandlerList): the listeners of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.jetbrains.annotations.NotNull;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(@NotNull RegisteredListener listener) {
        // A listener that is already registered is added again here and would run twice, whereas
        // Bukkit's HandlerList throws IllegalStateException for it.
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(@NotNull Plugin plugin) {
        if (listeners.removeIf(listener -> listener.getPlugin() == plugin)) {
            bake();
        }
    }

    /** By priority, LOWEST first and MONITOR last; same priority in registration order. */
    public @NotNull RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    private void bake() {
        baked = listeners.stream()
                .sorted(Comparator.comparing(RegisteredListener::getPriority))
                .toArray(RegisteredListener[]::new);
    }

    public static void unregisterAll(@NotNull Plugin plugin) {
        synchronized (ALL) {
            ALL.forEach(list -> list.unregister(plugin));
        }
    }

    public static void unregisterAll() {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                synchronized (list) {
                    list.listeners.clear();
                    list.bake();
                }
            }
        }
    }
}
