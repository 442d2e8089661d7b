/*
 * Checks that LinkValidator reports the first failing check in a fixed order: code missing, code
 * used, code expired, Minecraft account already linked, Discord account already linked, and
 * SUCCESS only when none of these holds.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.linking.LinkValidator.ValidationResult;

import java.sql.Timestamp;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LinkValidatorTest {

    /** Each row also sets every later failure, so the row's result shows which check comes first. */
    @ParameterizedTest(name = "{5}")
    @CsvSource({
            "false, true,  true,  true,  true,  CODE_NOT_FOUND",
            "true,  true,  true,  true,  true,  CODE_ALREADY_USED",
            "true,  false, true,  true,  true,  CODE_EXPIRED",
            "true,  false, false, true,  true,  MINECRAFT_ALREADY_LINKED",
            "true,  false, false, false, true,  DISCORD_ALREADY_LINKED",
            "true,  false, false, false, false, SUCCESS",
    })
    void firstFailingCheckWins(boolean codeFound, boolean used, boolean expired, boolean mcLinked, boolean dcLinked,
                               ValidationResult expected) {
        UUID uuid = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // The code was made a minute ago; expired moves its expiry to one second in the past
        // instead of one minute ahead.
        LinkCode code = new LinkCode("1234", uuid, new Timestamp(now - 60_000),
                new Timestamp(expired ? now - 1_000 : now + 60_000), used);
        // One linked record serves for both the Minecraft-side and the Discord-side lookup, since
        // only which Optional is filled matters here.
        LinkedPlayer linked = new LinkedPlayer(uuid, "Steve", "123456789012345678", "steve", null, null, null);

        // The three lookups arrive as already-resolved Optionals, so the validator is tested with
        // no repository behind it.
        ValidationResult result = new LinkValidator().validateLinkRequest(
                codeFound ? Optional.of(code) : Optional.empty(),
                mcLinked ? Optional.of(linked) : Optional.empty(),
                dcLinked ? Optional.of(linked) : Optional.empty());

        assertEquals(expected, result);
    }
}
