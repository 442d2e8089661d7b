/*
 * Turns message templates from messages.yml into Adventure components. Templates are looked up by
 * path, {name} placeholders are swapped for MiniMessage tags, and the text is parsed with matching
 * resolvers, with the prefix optionally added in front. ConfigManager calls updateConfig on each
 * reload to swap in the new file, prefix and MiniMessage flag. When MiniMessage is turned off, the
 * same parse runs and is then flattened to plain text.
 */
package io.syrefen.synclink.config;

import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;

public class MessagesManager {

    private FileConfiguration messagesConfig;
    private String prefix;
    private boolean useMiniMessage;

    public MessagesManager(FileConfiguration messagesConfig, String prefix, boolean useMiniMessage) {
        updateConfig(messagesConfig, prefix, useMiniMessage);
    }

    /**
     * Synchronized so that a reload replaces all three fields together. A null prefix is stored as
     * an empty string, so later concatenation never produces "null".
     */
    public synchronized void updateConfig(FileConfiguration messagesConfig, String prefix, boolean useMiniMessage) {
        this.messagesConfig = messagesConfig;
        this.prefix = prefix != null ? prefix : "";
        this.useMiniMessage = useMiniMessage;
    }

    public String getTemplate(String path) {
        // A missing path yields a red "Missing message" line naming the path, not null.
        return messagesConfig.getString(path, "<red>Missing message: " + path + "</red>");
    }

    /**
     * Parses directly and ignores both the useMiniMessage flag and the placeholder handling.
     */
    public Component parseRawString(String raw) {
        return MiniMessageUtil.parse(raw);
    }

    public Component getComponent(String path, Map<String, String> placeholders) {
        return parseWithResolvers(getTemplate(path), placeholders);
    }

    public Component getPrefixedComponent(String path, Map<String, String> placeholders) {
        String template = getTemplate(path);
        // The prefix is joined to the template before parsing, so its tags are parsed in the same
        // MiniMessage string as the message.
        String fullTemplate = prefix + template;
        return parseWithResolvers(fullTemplate, placeholders);
    }

    private Component parseWithResolvers(String template, Map<String, String> placeholders) {
        // A null or empty template returns an empty component without parsing.
        if (template == null || template.isEmpty()) {
            return Component.empty();
        }

        String formattedTemplate = template;
        List<TagResolver> resolvers = new ArrayList<>();

        if (placeholders != null && !placeholders.isEmpty()) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue() != null ? entry.getValue() : "";

                // For example, "Hi {player}" with player mapped to "<red>Bob" becomes "Hi
                // <player>". Placeholder.parsed then inserts "<red>Bob" as parsed MiniMessage, so
                // tags in values take effect. Null values are inserted as empty text.
                formattedTemplate = formattedTemplate.replace("{" + key + "}", "<" + key + ">");
                resolvers.add(Placeholder.parsed(key, val));
            }
        }

        // With MiniMessage off, the placeholders are resolved first and the result is shown as
        // plain text without its formatting.
        if (!useMiniMessage) {
            String stripped = PlainTextComponentSerializer.plainText().serialize(MiniMessageUtil.parse(formattedTemplate, TagResolver.resolver(resolvers)));
            return Component.text(stripped);
        }

        return MiniMessageUtil.parse(formattedTemplate, TagResolver.resolver(resolvers));
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isUseMiniMessage() {
        return useMiniMessage;
    }
}
