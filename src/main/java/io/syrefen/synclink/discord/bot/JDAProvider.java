package io.syrefen.synclink.discord.bot;

import io.syrefen.synclink.discord.events.DiscordEventManager;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.data.DataObject;
import net.dv8tion.jda.api.utils.ChunkingFilter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import io.syrefen.synclink.utils.PluginLogger;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * Creates the bot's JDA connection with full member caching, which the member and role caches rely
 * on.
 */
public class JDAProvider {

    private final PluginLogger logger;

    public JDAProvider(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Builds and initializes JDA using standard intents and event management.
     * 
     * @param botToken The raw bot token string
     * @param eventManager The manager responsible for event callbacks
     * @param reconnectManager Custom reconnect and session tracker
     * @param apiUrl REST base URL of the Discord API; blank means Discord itself
     * @return A built JDA instance
     */
    public JDA login(String botToken, DiscordEventManager eventManager, ReconnectManager reconnectManager, String apiUrl) {
        try {
            // GUILD_MEMBERS and GUILD_PRESENCES are privileged intents and must also be enabled
            // for the bot in the Discord developer portal, or the login is rejected.
            // MemberCachePolicy.ALL needs GUILD_MEMBERS.
            JDABuilder builder = JDABuilder.createDefault(botToken);

            // Enable necessary privileged intents
            builder.enableIntents(List.of(
                    GatewayIntent.GUILD_MEMBERS,
                    GatewayIntent.GUILD_PRESENCES
            ));

            // Configure full member caching policies and chunking
            builder.setMemberCachePolicy(MemberCachePolicy.ALL);
            // Chunking every guild loads all members at startup. This is what lets
            // MemberCache.populate see the whole guild through getMembers rather than only members
            // seen in events.
            builder.setChunkingFilter(ChunkingFilter.ALL);

            // Register event listeners and session/reconnect listener
            eventManager.registerListeners(builder);
            // Registered before build() so the reconnect listener also receives session events
            // from the very first connection.
            builder.addEventListeners(reconnectManager);

            if (apiUrl != null && !apiUrl.isBlank()) {
                String baseUrl = apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
                builder.setRestConfig(new RestConfig().setBaseUrl(baseUrl));
                // JDA's own gateway address is fixed to Discord's, so it is asked of that API.
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        try (InputStream in = URI.create(baseUrl + "gateway").toURL().openStream()) {
                            return DataObject.fromJson(in).getString("url");
                        } catch (Exception e) {
                            throw new IllegalStateException("Could not read the gateway address from " + baseUrl, e);
                        }
                    }
                });
            }

            logger.info("Connecting to Discord...");
            // build() returns before the gateway is ready, so guild data may not be available yet
            // when this method returns.
            return builder.build();
        } catch (Exception e) {
            // Any builder failure, such as a rejected token, is rethrown unchecked. Callers must
            // treat it as a failed startup.
            logger.error("Catastrophic error logging in to Discord API with provided Bot Token!", e);
            throw new RuntimeException("JDA Login Failed", e);
        }
    }
}
