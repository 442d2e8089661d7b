package io.syrefen.synclink;

import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import io.syrefen.synclink.stubs.server.StubPlayer;
import io.syrefen.synclink.stubs.server.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Boots SyncLink from the test class path inside the stand-in Paper server, in a temporary folder.
 */
public final class TestServer implements AutoCloseable {

    public final Path dir;
    public final StubServer server;
    public final SyncLinkPlugin plugin;

    private TestServer(Path dir, StubServer server, SyncLinkPlugin plugin) {
        this.dir = dir;
        this.server = server;
        this.plugin = plugin;
    }

    /**
     * Same as start(Map.of(), flags): every file keeps its bundled contents apart from the blank
     * update URL.
     */
    public static TestServer start(String... flags) throws IOException {
        return start(Map.of(), flags);
    }

    /**
     * @param files settings written before the plug-in starts, by file name ("config.yml") and
     *              dotted key; each file starts as the bundled copy. With the flag
     *              "--discord-port 0" the bot is set up to log into the Discord stand-in.
     */
    public static TestServer start(Map<String, Map<String, Object>> files, String... flags) throws IOException {
        Path dir = Files.createTempDirectory("synclink-test");
        StubServer server = StubServer.start(dir, flags);
        // Copied because callers pass immutable maps, and the config.yml entry is replaced below.
        Map<String, Map<String, Object>> settings = new HashMap<>(files);
        // No test reaches the shipped update URL.
        Map<String, Object> config = new HashMap<>(Map.of("plugin.update-check-url", ""));
        DiscordStandIn discord = DiscordStandIn.current();
        if (server.hasFlag("--discord-port") && discord != null) {
            // The bot logs into the Discord stand-in that the server started.
            config.putAll(Map.of("discord.token", "test-token",
                    "discord.guild-id", discord.guildId(), "discord.api-url", discord.apiUrl()));
        }
        // Caller values go in last, so a test can override both the blank URL and the Discord
        // settings.
        config.putAll(files.getOrDefault("config.yml", Map.of()));
        settings.put("config.yml", config);
        File dataFolder = dir.resolve("plugins/SyncLink").toFile();
        dataFolder.mkdirs();
        // Each key must name a resource on the test class path; an unknown name gives a null
        // stream, which InputStreamReader rejects, so the start throws.
        for (Map.Entry<String, Map<String, Object>> file : settings.entrySet()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    TestServer.class.getClassLoader().getResourceAsStream(file.getKey()), StandardCharsets.UTF_8));
            // set() reads dotted keys as nested paths, and a null value removes the key, which
            // ConfigMigrationTest uses to delete entries.
            file.getValue().forEach(yaml::set);
            yaml.save(new File(dataFolder, file.getKey()));
        }
        // The files are saved before loading, so the plug-in reads them on its first enable.
        SyncLinkPlugin plugin = (SyncLinkPlugin) server.loadPlugin(TestServer.class.getClassLoader());
        TestServer test = new TestServer(dir, server, plugin);
        // The sync engine and /synclink arrive once the bot's start (off the main thread) is over;
        // a plug-in whose start failed is disabled and never gets one.
        await("the sync engine", () -> !plugin.isEnabled() || plugin.getSyncEngine() != null);
        return test;
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 20 seconds, checking the condition once before the first
        // sleep.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the player was sent a line containing the text, and returns all they were sent. */
    public static List<String> awaitReceived(StubPlayer player, String text) {
        await("'" + text + "' sent to " + player.getName(), () -> player.received().stream().anyMatch(l -> l.contains(text)));
        return player.received();
    }

    /** Waits until the console was sent a line containing the text, and returns all it was sent. */
    public List<String> awaitConsole(String text) {
        await("'" + text + "' sent to the console", () -> server.consoleMessages().stream().anyMatch(l -> l.contains(text)));
        return server.consoleMessages();
    }

    /** Waits until the console was sent a line containing the text after its first {@code from} messages. */
    public void awaitConsoleAfter(int from, String text) {
        await("'" + text + "' sent to the console", () -> {
            List<String> messages = server.consoleMessages();
            // from must not exceed the list size; take it as consoleMessages().size() before
            // sending, so replies to earlier commands cannot match.
            return messages.subList(from, messages.size()).stream().anyMatch(m -> m.contains(text));
        });
    }

    /** Waits until a console log line contains the text. */
    public void awaitLog(String text) {
        await("log line '" + text + "'", () -> server.output().stream().anyMatch(l -> l.contains(text)));
    }

    @Override
    public void close() throws IOException {
        server.stop();
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes files before the folders that hold them; a failed delete is
            // ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
