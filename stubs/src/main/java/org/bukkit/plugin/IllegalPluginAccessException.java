// Stand-in for Paper's API (org.bukkit.plugin.IllegalPluginAccessException): e.g. scheduling for a disabled plug-in.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
