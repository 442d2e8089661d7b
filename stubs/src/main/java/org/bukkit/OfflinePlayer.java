// Stand-in for Paper's API (org.bukkit.OfflinePlayer): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer {

    /** Null if this server never saw the player. */
    @Nullable String getName();

    @NotNull UUID getUniqueId();

    boolean isOnline();
}
