// Stand-in for Paper's API (org.bukkit.command.PluginCommand): a command a plug-in declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    /**
     * Stays null until set, unlike Bukkit, where the owning plugin is the executor by default;
     * here no executor means the command returns false.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here (protected in Bukkit) so the stand-in host can create it from plugin.yml. */
    public PluginCommand(@NotNull String name, @NotNull Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /**
     * Checks the permission, runs the executor (none set: as if it returned false) and sends the usage,
     * with {@code <command>} replaced by the label, when it returns false.
     */
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName(), e);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** The tab completer's answer, else the executor's if it is a TabCompleter, else online player names. */
    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, this, alias, args);
            }
            if (completions == null && executor instanceof TabCompleter tabCompleter) {
                completions = tabCompleter.onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + " "
                    + String.join(" ", args) + "' in plugin " + owningPlugin.getDescription().getFullName(), e);
        }
        return completions != null ? completions : super.tabComplete(sender, alias, args);
    }

    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }

    public @NotNull Plugin getPlugin() {
        return owningPlugin;
    }
}
