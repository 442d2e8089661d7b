// Stand-in for Paper's API (org.bukkit.configuration.Configuration): a root section that can carry defaults.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Configuration extends ConfigurationSection {

    /** Values read through {@code get(path)} (not {@code get(path, def)}) fall back to these. */
    void setDefaults(@NotNull Configuration defaults);

    @Nullable Configuration getDefaults();
}
