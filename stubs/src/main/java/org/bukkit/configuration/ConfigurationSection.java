// Stand-in for Paper's API (org.bukkit.configuration.ConfigurationSection): only the members SyncLink calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A section of a configuration: values addressed by dotted paths such as {@code a.b.c}. */
public interface ConfigurationSection {

    @NotNull Set<String> getKeys(boolean deep);

    boolean contains(@NotNull String path);

    boolean contains(@NotNull String path, boolean ignoreDefault);

    boolean isSet(@NotNull String path);

    @Nullable Object get(@NotNull String path);

    @Nullable Object get(@NotNull String path, @Nullable Object def);

    void set(@NotNull String path, @Nullable Object value);

    @NotNull ConfigurationSection createSection(@NotNull String path);

    @Nullable String getString(@NotNull String path);

    @Nullable String getString(@NotNull String path, @Nullable String def);

    boolean isString(@NotNull String path);

    int getInt(@NotNull String path);

    int getInt(@NotNull String path, int def);

    long getLong(@NotNull String path);

    long getLong(@NotNull String path, long def);

    boolean getBoolean(@NotNull String path);

    boolean getBoolean(@NotNull String path, boolean def);

    @Nullable List<?> getList(@NotNull String path);

    @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def);

    @NotNull List<String> getStringList(@NotNull String path);

    @NotNull List<Map<?, ?>> getMapList(@NotNull String path);

    @Nullable ConfigurationSection getConfigurationSection(@NotNull String path);

    boolean isConfigurationSection(@NotNull String path);
}
