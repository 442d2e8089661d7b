package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.entity.PluginSetting;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Repository managing internal durable plugin settings (Key-Value Store).
 */
public interface PluginSettingsRepository extends Repository<PluginSetting, String> {

    /**
     * Retrieves the string value of a specified setting key.
     *
     * @param key the setting key
     * @return CompletableFuture containing the string value if registered
     */
    CompletableFuture<Optional<String>> getValue(String key);

    /**
     * Sets the string value of a specified setting key, replacing existing or registering a new one.
     *
     * @param key the setting key
     * @param value the setting value string
     * @return CompletableFuture of operation completion
     */
    CompletableFuture<Void> setValue(String key, String value);
}
