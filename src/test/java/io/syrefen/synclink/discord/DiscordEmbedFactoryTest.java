/*
 * Calls DiscordEmbedFactory's static builders directly, with no server or bot, and reads the
 * resulting embeds field by field. The parameterized case checks which of the status flags decide
 * overall health, and the whois case checks an offline player's account and group lines.
 */
package io.syrefen.synclink.discord;

import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.discord.embed.DiscordEmbedFactory;
import io.syrefen.synclink.luckperms.model.LuckPermsUserDetails;
import net.dv8tion.jda.api.entities.MessageEmbed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** What /status and /whois show beyond the all-connected, online case the Discord tests see. */
class DiscordEmbedFactoryTest {

    /**
     * Returns the value of the first field with that name; orElseThrow makes a renamed or missing
     * field fail the test outright.
     */
    private static String field(MessageEmbed embed, String name) {
        return embed.getFields().stream().filter(f -> name.equals(f.getName())).findFirst().orElseThrow().getValue();
    }

    /** Health counts the database, the bot and the guild; sync being off does not. */
    @ParameterizedTest(name = "db {0}, bot {1}, guild {2}, sync {3}")
    @CsvSource({
            "true,  true,  true,  false, 🟢 Healthy",
            "false, true,  true,  true,  🔴 Critical / Warning",
            "true,  false, true,  true,  🔴 Critical / Warning",
            "true,  true,  false, true,  🔴 Critical / Warning",
    })
    void statusHealthFollowsDatabaseBotAndGuild(boolean db, boolean bot, boolean guild, boolean sync, String health) {
        // Arguments: database type, the three connection flags, a count of 3, then the sync flag;
        // the first CSV row shows that sync off still yields Healthy.
        MessageEmbed embed = DiscordEmbedFactory.createStatusEmbed("SQLITE", db, bot, guild, 3, sync);
        assertEquals(health, field(embed, "Overall Health"));
        // The Database field names the type only when connected.
        assertEquals(db ? "🟢 Connected (SQLITE)" : "🔴 Disconnected", field(embed, "Database"));
    }

    @Test
    void whoisShowsAnOfflinePlayerAndAllTheirGroups() {
        LinkedPlayer player = new LinkedPlayer(UUID.randomUUID(), "Steve", "1290000000000000302", "steve#0000", null, null, null);
        // LinkedHashSet keeps vip before default, the order the All Groups line shows.
        LuckPermsUserDetails details = new LuckPermsUserDetails("vip", Set.of(), new LinkedHashSet<>(List.of("vip", "default")), "", "");
        // The final false gives the Offline status checked below.
        MessageEmbed embed = DiscordEmbedFactory.createWhoisEmbed(player, details, "@VIP", "@VIP, @Member", false);
        assertEquals("**Username:** `Steve`\n**UUID:** `" + player.uuid() + "`\n**Status:** `🔴 Offline`", field(embed, "Minecraft Account"));
        assertEquals("**Primary:** `vip`\n**All Groups:** `vip, default`", field(embed, "LuckPerms Ranks"));
    }
}
