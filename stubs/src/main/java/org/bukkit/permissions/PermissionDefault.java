// Stand-in for Paper's API (org.bukkit.permissions.PermissionDefault): who has a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** The plugin.yml spellings: true, false, op/isop/operator/isoperator/admin/isadmin, and their "!" or "not" forms. */
    public static @Nullable PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
