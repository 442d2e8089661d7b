// Stand-in for Paper's command map (host side): plugin.yml commands, dispatch and tab completion.
package io.syrefen.synclink.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** Labels are lower case: each name and alias, and "plugin:name" / "plugin:alias" (those always win). */
final class StubCommandMap {

    private final StubServer server;
    private final Map<String, PluginCommand> known = new ConcurrentHashMap<>();

    StubCommandMap(StubServer server) {
        this.server = server;
    }

    /** Registers the commands of the plug-in's plugin.yml (done just before it is enabled). */
    void registerAll(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (properties.get("description") != null) {
                command.setDescription(properties.get("description").toString());
            }
            if (properties.get("usage") != null) {
                command.setUsage(properties.get("usage").toString());
            }
            if (properties.get("permission") != null) {
                command.setPermission(properties.get("permission").toString());
            }
            List<String> labels = new ArrayList<>();
            labels.add(name);
            if (properties.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> labels.add(String.valueOf(alias)));
            } else if (properties.get("aliases") != null) {
                labels.add(properties.get("aliases").toString());
            }
            for (String label : labels) {
                String lower = label.toLowerCase(Locale.ROOT);
                known.put(prefix + lower, command);
                PluginCommand existing = known.get(lower);
                if (existing == null || existing.getPlugin() == plugin) {
                    known.put(lower, command);
                }
            }
        });
    }

    PluginCommand get(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs "label args..." for the sender; false if no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = known.get(label);
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            server.getLogger().log(Level.SEVERE, e.getMessage(), e.getCause() != null ? e.getCause() : e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Completions for a partly typed line: labels the sender may use if there is no space yet, otherwise
     * the command's own completions for the arguments (the last one possibly empty).
     */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String typed = commandLine.toLowerCase(Locale.ROOT);
            // Labels come back without the leading slash that Bukkit's command map adds when the
            // sender is a player.
            return new TreeMap<>(known).entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(typed) && entry.getValue().testPermissionSilent(sender))
                    .map(Map.Entry::getKey)
                    .toList();
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = known.get(label);
        if (command == null || !command.testPermissionSilent(sender)) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
        } catch (CommandException e) {
            server.getLogger().log(Level.SEVERE, e.getMessage(), e.getCause() != null ? e.getCause() : e);
            return List.of();
        }
    }

    /** label -> description of each command, by its main label, sorted. */
    Map<String, String> describe() {
        Map<String, String> out = new TreeMap<>();
        known.forEach((label, command) -> {
            if (label.equals(command.getName().toLowerCase(Locale.ROOT))) {
                out.put(label, command.getDescription());
            }
        });
        return out;
    }
}
