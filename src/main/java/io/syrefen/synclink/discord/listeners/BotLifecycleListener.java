/*
 * Reports two JDA session events to the plugin's Discord log channel: the bot becoming ready, with
 * its tag and guild count, and the bot shutting down, with the gateway close code.
 */
package io.syrefen.synclink.discord.listeners;

import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.events.session.ShutdownEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import io.syrefen.synclink.utils.PluginLogger;

/**
 * Logs the bot's lifecycle: the gateway session becoming ready, and the final shutdown.
 */
public class BotLifecycleListener extends ListenerAdapter {

    private final PluginLogger logger;

    public BotLifecycleListener(PluginLogger logger) {
        this.logger = logger;
    }

    @Override
    public void onReady(ReadyEvent event) {
        // getGuildTotalCount counts every guild known at ready time, including ones that are still
        // unavailable.
        logger.discord("Bot ready as " + event.getJDA().getSelfUser().getAsTag() + " in " + event.getGuildTotalCount() + " guild(s).");
    }

    @Override
    public void onShutdown(ShutdownEvent event) {
        // JDA may report no close code, for example on a local shutdown, in which case "null" is
        // printed.
        logger.discord("Bot shut down (close code: " + event.getCloseCode() + ").");
    }
}
