/*
 * Holds the plugin's fixed identity strings (name, version, developer, target server) and its
 * project and support contact strings as public static constants, read elsewhere in the plugin.
 */
package io.syrefen.synclink;

public final class PluginConstants {

    public static final String PLUGIN_NAME = "SyncLink";
    public static final String VERSION = "1.0.0";
    public static final String DEVELOPER = "Example Dev Team";

    public static final String MINECRAFT_TARGET = "Paper 1.21.8";

    // --- Links & Resources ---
    public static final String GITHUB_URL = "https://code.example/example-dev/SyncLink";
    public static final String GITHUB_USER = "@example-dev";
    public static final String SUPPORT_DISCORD = "https://chat.example/invite/example";
    public static final String SUPPORT_EMAIL = "support@devteam.example";

    /**
     * The constructor throws, so even a reflective call cannot create an instance; only the static
     * fields are meant to be used.
     */
    private PluginConstants() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }
}
