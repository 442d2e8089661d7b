// Stand-in for Paper's API (org.bukkit.configuration.MemorySection): own code with Bukkit's semantics.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values in a map keyed by the last path segment; nested sections are MemorySection values.
 * As in Bukkit: {@code get(path)} falls back to the root's defaults, {@code get(path, def)} does not;
 * {@code contains(path)} counts default values, {@code contains(path, true)} and {@code isSet} do not;
 * walking into a section that only the defaults have creates it empty here.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For the root of a configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(@NotNull MemorySection parent, @NotNull String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    @Override
    public @NotNull Set<String> getKeys(boolean deep) {
        // Bukkit also adds the default section's keys when the root's copyDefaults option is on;
        // here only this section's own entries are listed.
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(@NotNull String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(@NotNull String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(@NotNull String path) {
        return get(path, null) != null;
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        return get(path, getDefault(path));
    }

    @Override
    public @Nullable Object get(@NotNull String path, @Nullable Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // The separator is fixed at '.', where Bukkit reads it from the root's options, which
        // default to '.'.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        // Getting the parent through getConfigurationSection means that reading a path such as
        // a.b, when only the root's defaults have section a, creates an empty a here. Bukkit's get
        // walks the segments with contains(segment, true) and returns def without adding anything.
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? def : section.get(path.substring(dot + 1), def);
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String parentPath = path.substring(0, dot);
        ConfigurationSection section = getConfigurationSection(parentPath);
        if (section == null) {
            if (value == null) {
                return;
            }
            section = createSection(parentPath);
        }
        section.set(path.substring(dot + 1), value);
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            MemorySection section = new MemorySection(this, path);
            map.put(path, section);
            return section;
        }
        String parentPath = path.substring(0, dot);
        ConfigurationSection parent = getConfigurationSection(parentPath);
        if (parent == null) {
            parent = createSection(parentPath);
        }
        return parent.createSection(path.substring(dot + 1));
    }

    @Override
    public @Nullable String getString(@NotNull String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(@NotNull String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(@NotNull String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(@NotNull String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(@NotNull String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(@NotNull String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public @NotNull List<String> getStringList(@NotNull String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                // Strings and primitive wrappers only, as Bukkit (a BigInteger is skipped).
                if (item instanceof String || item instanceof Integer || item instanceof Long || item instanceof Short
                        || item instanceof Byte || item instanceof Double || item instanceof Float
                        || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public @NotNull List<Map<?, ?>> getMapList(@NotNull String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(@NotNull String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // Bukkit quirk kept on purpose: a section only the defaults have is created (empty) here.
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The value the root's defaults hold for this section's {@code path}, or null. */
    protected @Nullable Object getDefault(@NotNull String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /** Plain nested maps and lists (sections turned into maps), as written to a file. */
    protected static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                out.put(key, toPlain(section.get(key, null)));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(item -> out.add(toPlain(item)));
            return out;
        }
        return value;
    }
}
