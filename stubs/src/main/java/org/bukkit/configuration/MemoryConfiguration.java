// Stand-in for Paper's API (org.bukkit.configuration.MemoryConfiguration): an in-memory root with defaults.
package org.bukkit.configuration;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoryConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void setDefaults(@NotNull Configuration defaults) {
        // Null throws NullPointerException here, where Bukkit throws IllegalArgumentException.
        this.defaults = Objects.requireNonNull(defaults, "Defaults may not be null");
    }

    @Override
    public @Nullable Configuration getDefaults() {
        return defaults;
    }
}
