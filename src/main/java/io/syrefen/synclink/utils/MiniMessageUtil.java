/*
 * Wraps a single MiniMessage instance and turns MiniMessage text into Adventure components, with
 * or without tag resolvers.
 */
package io.syrefen.synclink.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * One shared MiniMessage instance for every message the plugin renders.
 */
public final class MiniMessageUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private MiniMessageUtil() {
    }

    public static Component parse(String text) {
        // A null text is treated as the empty string, so callers get an empty component instead of
        // an exception.
        return MINI_MESSAGE.deserialize(text == null ? "" : text);
    }

    public static Component parse(String text, TagResolver... resolvers) {
        return MINI_MESSAGE.deserialize(text == null ? "" : text, resolvers);
    }

    public static MiniMessage getMiniMessage() {
        return MINI_MESSAGE;
    }
}
