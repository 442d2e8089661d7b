package io.syrefen.synclink.sync;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.stubs.discord.DiscordStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /synclink role from the console against the Discord stand-in, whose guild here also has two roles named
 * Gold (…105 and …106) and one named "<gray>Crew</gray>" (…107) below the bot; Admin (…104) is above it.
 * No mappings at start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoleMappingCommandTest {

    /**
     * One server for both tests, so mappings carry over from the first to the second.
     */
    private static TestServer test;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The patched guild file is written into a JUnit temporary directory.
        Path guild = dir.resolve("guild.json");
        // A role entry template whose %s fills the last two digits of the id, giving …105, …106
        // and …107.
        String gold = "{ \"id\": \"12900000000000001%s\", \"name\": \"Gold\", \"position\": 1, \"permissions\": [] },\n    ";
        try (InputStream in = DiscordStandIn.class.getResourceAsStream("/discord-guild.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The crew role is the template with id …107 and the name swapped.
            String crew = gold.formatted("07").replace("Gold", "<gray>Crew</gray>");
            // The three entries are spliced in just before the role with id …102 in the bundled
            // guild file.
            Files.writeString(guild, json.replace("{ \"id\": \"1290000000000000102\"", gold.formatted("05") + gold.formatted("06")
                    + crew + "{ \"id\": \"1290000000000000102\""));
        }
        test = TestServer.start(
                "--discord-port", "0", "--discord-guild", guild.toString());
        // Only these groups exist, so the ghost row fails as an unknown group.
        for (String group : List.of("vip", "member", "gold", "staff", "crew")) {
            test.server.console("lp creategroup " + group);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }


    /** In order: each row sees the mappings the rows before it left. */
    @ParameterizedTest(name = "{0}")
    @Order(1)
    @CsvSource(delimiter = '|', textBlock = """
            role add vip VIP                          | Role Mapping Added
            role add member 1290000000000000101       | Role Mapping Added
            role add gold <@&1290000000000000105>     | Role Mapping Added
            role add staff Gold                       | Multiple Discord roles matched name 'Gold'
            role add staff Nope                       | Discord role 'Nope' was not found in server.
            role add staff 1290000000000000199        | Discord role '1290000000000000199' was not found in server.
            role add ghost Member                     | Failed to add mapping: LuckPerms group does not exist in LuckPerms
            role add staff Admin                      | Failed to add mapping: Bot role hierarchy is lower than or equal to target Discord role
            role add vip Member                       | Failed to add mapping: Mapping already exists for this LuckPerms group
            role add staff <@&1290000000000000102>    | Failed to add mapping: Discord role is already mapped to another LuckPerms group
            role set vip <@1290000000000000106>       | Role Mapping Updated
            role add staff vip                        | Role Mapping Added
            role remove member                        | Removed role mapping for LuckPerms group 'member'.
            role remove member                        | No active role mapping found for LuckPerms group 'member'.
            role add crew 1290000000000000107         | Discord Role: @<gray>Crew</gray>
            role info staff                           | Discord Role Name: @VIP
            role list                                 | staff → @VIP
            role verify                               | Summary: 4 OK | 0 Error(s)
            role sync vip                             | Enqueued role synchronization for linked players.
            role syncall                              | Finished! Enqueued 0 synchronization tasks.
            """)
    void roleSubcommandReplies(String line, String reply) {
        // Only console lines after this index count, so a matching reply from an earlier row
        // cannot satisfy this one.
        int from = test.server.consoleMessages().size();
        test.server.console("synclink " + line);
        test.awaitConsoleAfter(from, reply);
    }

    @Test
    @Order(2)
    void rolesFileIsRewrittenAndReloaded() throws Exception {
        Path roles = test.plugin.getDataFolder().toPath().resolve("roles.yml");
        String saved = Files.readString(roles);
        // Trace: vip first took VIP (…102), then role set moved it to the second Gold (…106),
        // freeing …102 for role add staff vip, so staff is saved with …102.
        assertTrue(saved.contains("minecraft-rank: staff\n  discord-role-id: '1290000000000000102'"), saved);
        // The mapping manager holds the same id in memory.
        assertEquals(Optional.of("1290000000000000102"), test.plugin.getSyncEngine().getMappingManager().getDiscordRoleId("staff"));

        // Rewritten by hand: member to an existing role, gold to an id the guild lacks, and no
        // staff entry.
        Files.writeString(roles, """
                role-sync:
                  - minecraft-rank: "member"
                    discord-role-id: "1290000000000000101"
                  - minecraft-rank: "gold"
                    discord-role-id: "1290000000000000199"
                """);
        // The reload drops the in-memory staff mapping, since the file no longer has it.
        test.server.console("synclink role reload");
        assertEquals(Optional.empty(), test.plugin.getSyncEngine().getMappingManager().getDiscordRoleId("staff"));
        int from = test.server.consoleMessages().size();
        test.server.console("synclink role list");
        test.server.console("synclink role verify");
        test.awaitConsoleAfter(from, "member → @Member");
        test.awaitConsoleAfter(from, "gold → ⚠ Broken (1290000000000000199)");
        // verify counts member as OK and gold, whose role is missing, as an error.
        test.awaitConsoleAfter(from, "Summary: 1 OK | 1 Error(s)");
    }
}
