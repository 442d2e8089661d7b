// Stand-in for Paper's API (org.bukkit.event.Event).
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

/** Synchronous (main thread) unless constructed with {@code isAsync = true}. */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public @NotNull String getEventName() {
        return getClass().getSimpleName();
    }

    /** Each event class returns its own static list, also offered as {@code static getHandlerList()}. */
    public abstract @NotNull HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
