// Stand-in for Paper's API (org.bukkit.permissions.Permission): a permission declared in plugin.yml.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Permission {

    /** What an undeclared permission defaults to. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    /**
     * Final here; Bukkit's Permission also has setDefault and setDescription, which this stub
     * lacks.
     */
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    /** Children set true follow this permission's value, children set false get the opposite. */
    public Permission(@NotNull String name, @Nullable String description, @Nullable PermissionDefault defaultValue,
                      @Nullable Map<String, Boolean> children) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = new LinkedHashMap<>();
        if (children != null) {
            children.forEach((child, value) -> this.children.put(child.toLowerCase(Locale.ROOT), value));
        }
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @NotNull PermissionDefault getDefault() {
        return defaultValue;
    }

    public @NotNull Map<String, Boolean> getChildren() {
        return children;
    }
}
