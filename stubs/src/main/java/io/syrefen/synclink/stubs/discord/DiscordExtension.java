// Stand-in for Discord (not the real service): joins the stand-in server's start-up. With
// `--discord-port <n>` (and optionally `--discord-guild <file>`) it starts the Discord stand-in on that port,
// prints its lines on the server console and stops it with the server; the console word `discord` acts on it
// (or on a stand-in a test started itself with DiscordStandIn.start).
package io.syrefen.synclink.stubs.discord;

import io.syrefen.synclink.stubs.server.StubExtension;
import io.syrefen.synclink.stubs.server.StubServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public final class DiscordExtension implements StubExtension {

    @Override
    public void start(StubServer server) {
        String port = server.flagValue("--discord-port");
        if (port != null) {
            try {
                String guildFile = server.flagValue("--discord-guild");
                DiscordStandIn discord = guildFile != null
                        ? DiscordStandIn.start(Integer.parseInt(port), Path.of(guildFile))
                        : DiscordStandIn.start(Integer.parseInt(port));
                discord.printTo(server::print);
                server.addStopHook(discord::stop);
            } catch (IOException e) {
                throw new UncheckedIOException("Discord stand-in could not start on port " + port, e);
            }
        }
        server.registerConsoleWord("discord", "discord run|role|members|roles|commands ...: act as Discord users (Discord stand-in)",
                (s, words) -> {
                    DiscordStandIn discord = DiscordStandIn.current();
                    if (discord == null) s.print("[discord] The Discord stand-in is not running (start with --discord-port <n>)");
                    else discord.handle(words);
                });
    }
}
