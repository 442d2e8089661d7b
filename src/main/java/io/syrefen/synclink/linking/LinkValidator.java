/*
 * Pure decision step for a code submission: given the looked-up code and any existing links for
 * the Minecraft and Discord sides, it returns the first rule that fails as a ValidationResult, or
 * SUCCESS. It does no lookups itself; LinkService supplies the Optionals.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;

import java.util.Optional;

/**
 * Validator enforcing linking rules, expiration rules, and duplicates checks.
 */
public class LinkValidator {

    public enum ValidationResult {
        SUCCESS,
        CODE_NOT_FOUND,
        CODE_EXPIRED,
        CODE_ALREADY_USED,
        MINECRAFT_ALREADY_LINKED,
        DISCORD_ALREADY_LINKED
    }

    /**
     * Evaluates a verification code submission against the looked-up link states.
     */
    public ValidationResult validateLinkRequest(
            Optional<LinkCode> linkCodeOpt,
            Optional<LinkedPlayer> mcLinkedOpt,
            Optional<LinkedPlayer> dcLinkedOpt
    ) {
        if (linkCodeOpt.isEmpty()) {
            return ValidationResult.CODE_NOT_FOUND;
        }

        LinkCode code = linkCodeOpt.get();

        // Checks run in a fixed order, so a code that is both used and expired reports
        // CODE_ALREADY_USED, and link conflicts are only reported once the code itself is usable.
        if (code.used()) {
            return ValidationResult.CODE_ALREADY_USED;
        }

        if (code.isExpired()) {
            return ValidationResult.CODE_EXPIRED;
        }

        if (mcLinkedOpt.isPresent()) {
            return ValidationResult.MINECRAFT_ALREADY_LINKED;
        }

        if (dcLinkedOpt.isPresent()) {
            return ValidationResult.DISCORD_ALREADY_LINKED;
        }

        return ValidationResult.SUCCESS;
    }
}
