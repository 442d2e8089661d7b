package io.syrefen.synclink.audit;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;
import io.syrefen.synclink.stubs.luckperms.LuckPermsStandIn;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Audit events as embeds in the stand-in's channels: #link-log for the link category, #synclink-audit for the rest. */
class DiscordAuditChannelTest {

    private static TestServer test;
    private static DiscordStandIn discord;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(Map.of(
                "config.yml", Map.of("sync.mode", "MC_TO_DC",
                        "logging.discord.channel-id", "1290000000000000202",
                        "logging.discord.channels.link", "1290000000000000203"),
                "roles.yml", Map.of("role-sync", List.of(Map.of("minecraft-rank", "vip", "discord-role-id", "1290000000000000102")))),
                "--discord-port", "0");
        discord = DiscordStandIn.current();
        // Both groups must exist before the rows grant vip and map staff to a Discord role.
        test.server.console("lp creategroup vip");
        test.server.console("lp creategroup staff");
        // join waits until the row is stored, so the link row finds the code for the player's
        // offline-mode UUID.
        test.plugin.getDatabaseManager().getRepositoryManager().getLinkCodeRepository()
                .save(new LinkCode("4242", LuckPermsStandIn.offlineUuid("Steve"), null, null, false)).join();
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /** In order (link, then sync, then unlink); the colour is the category's. */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            discord run steve link code:4242  | link-log       | Account Linked" — Minecraft:               | 57f287
            lp user Steve parent add vip      | synclink-audit | MC Rank ↓ Discord Role VIP [ADDED]         | 3498db
            synclink role add staff Member    | synclink-audit | ROLE MAPPING ADDED" — A new role           | 9b59b6
            discord run steve unlink          | synclink-audit | Account Unlinked" — Player:                | e67e22
            join Olivia                       | synclink-audit | System Warning" — SyncTask failed          | ed4245
            """)
    void eventsArriveInTheirCategoryChannelOrTheDefault(String action, String channel, String embed, String colour) {
        // Clearing first means awaitOutput can only match a line caused by this row, not an embed
        // left over from an earlier one.
        discord.clearOutput();
        test.server.console(action);
        String line = discord.awaitOutput(embed, 10_000);
        // A null line means no matching output arrived within the 10 seconds.
        assertNotNull(line, embed);
        // For the first row the accepted shape is "[discord] #link-log <- SyncLink: embed ...
        // [colour #57f287]".
        assertTrue(line.startsWith("[discord] #" + channel + " <- SyncLink: embed ") && line.endsWith("[colour #" + colour + "]"), line);
    }

    @Test
    void secretsAreRedactedInTheFilesTheConsoleAndDiscord() throws Exception {
        discord.clearOutput();
        test.server.console("synclink about token=abc123.secret password=hunter2");
        String line = discord.awaitOutput("Admin Command Executed", 10_000);
        assertTrue(line.contains("Command: `/synclink about token=[REDACTED_TOKEN] password=[REDACTED_PASSWORD]`"), line);
        // The server log is checked separately from the commands file, which is polled because the
        // file may be written after the command returns.
        test.awaitLog("[COMMANDS] Executor: CONSOLE (CONSOLE) | Executed: /synclink about token=[REDACTED_TOKEN] password=[REDACTED_PASSWORD]");
        TestServer.await("the commands file", () -> read("commands.log").contains("about token=[REDACTED_TOKEN] password=[REDACTED_PASSWORD]"));
        // Last sweep: the Discord line, the whole server output and the commands file must hold
        // neither raw secret.
        for (String text : List.of(line, String.join("\n", test.server.output()), read("commands.log"))) {
            assertFalse(text.contains("abc123") || text.contains("hunter2"), text);
        }
    }

    /**
     * Returning an empty string when the file is missing or unreadable lets TestServer.await keep
     * polling instead of failing on an exception.
     */
    private static String read(String logFile) {
        try {
            return Files.readString(test.plugin.getDataFolder().toPath().resolve("logs").resolve(logFile));
        } catch (Exception e) {
            return "";
        }
    }
}
