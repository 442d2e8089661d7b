// Stand-in for Paper's API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Reads name, main, version, depend, softdepend, commands and permissions (other keys are ignored). */
public final class PluginDescriptionFile implements PluginMeta {

    private String name;
    private String main;
    private String version;
    private final List<String> depend = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(@NotNull InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(@NotNull Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        try {
            name = required(map, "name");
            if (!name.matches("[A-Za-z0-9 _.-]+")) {
                throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
            }
            name = name.replace(' ', '_');
            main = required(map, "main");
            version = required(map, "version");
            addStrings(depend, map.get("depend"));
            addStrings(softDepend, map.get("softdepend"));
            // A commands value that is not a map is skipped silently here, whereas Bukkit rejects
            // it as an invalid description.
            if (map.get("commands") instanceof Map<?, ?> declared) {
                declared.forEach((command, properties) -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    if (properties instanceof Map<?, ?> props) {
                        props.forEach((key, value) -> values.put(String.valueOf(key), value));
                    }
                    commands.put(String.valueOf(command), values);
                });
            }
            if (map.get("permissions") instanceof Map<?, ?> declared) {
                for (Map.Entry<?, ?> entry : declared.entrySet()) {
                    permissions.add(permission(String.valueOf(entry.getKey()), entry.getValue()));
                }
            }
        } catch (ClassCastException | IllegalArgumentException e) {
            throw new InvalidDescriptionException(e, "plugin.yml has an invalid value: " + e.getMessage());
        }
    }

    /** For a plug-in without a plugin.yml, such as one built into the stand-in server. */
    public PluginDescriptionFile(@NotNull String pluginName, @NotNull String pluginVersion, @NotNull String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    /**
     * A lone string counts as one entry here, and spaces in names are kept; Bukkit requires a
     * list, rejects other values and replaces spaces with underscores.
     */
    private static void addStrings(List<String> into, Object value) {
        if (value instanceof List<?> list) {
            list.forEach(item -> into.add(String.valueOf(item)));
        } else if (value != null) {
            into.add(value.toString());
        }
    }

    private static Permission permission(String name, Object properties) {
        Map<?, ?> props = properties instanceof Map<?, ?> map ? map : Map.of();
        PermissionDefault def = null;
        if (props.get("default") != null) {
            def = PermissionDefault.getByName(props.get("default").toString());
            if (def == null) {
                throw new IllegalArgumentException("'default' of " + name + " is not a permission default: " + props.get("default"));
            }
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (props.get("children") instanceof Map<?, ?> map) {
            // A child given as a nested map fails the Boolean cast here and ends in
            // InvalidDescriptionException, whereas Bukkit reads it as an inline child permission
            // declaration.
            map.forEach((child, value) -> children.put(String.valueOf(child), (Boolean) value));
        } else if (props.get("children") instanceof List<?> list) {
            list.forEach(child -> children.put(String.valueOf(child), true));
        }
        Object description = props.get("description");
        return new Permission(name, description == null ? null : description.toString(), def, children);
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    public @NotNull String getMain() {
        return main;
    }

    public @NotNull List<String> getDepend() {
        return depend;
    }

    public @NotNull List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its properties (description, usage, aliases, permission, ...), as written. */
    public @NotNull Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public @NotNull List<Permission> getPermissions() {
        return permissions;
    }

    /** "Name vVersion". */
    public @NotNull String getFullName() {
        return name + " v" + version;
    }
}
