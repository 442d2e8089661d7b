package io.syrefen.synclink.database.entity;

/**
 * Immutable record mapped to 'plugin_settings' database rows.
 */
public record PluginSetting(String key, String value) {
}
