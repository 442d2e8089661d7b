// Stand-in for Paper's API (org.bukkit.command.TabCompleter).
package org.bukkit.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TabCompleter {

    /** The last of {@code args} is the word being completed (empty after a space); null means online player names. */
    @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                         @NotNull String[] args);
}
