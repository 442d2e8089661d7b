package io.syrefen.synclink.linking;

import java.security.SecureRandom;

/**
 * Generates secure random numerical codes for account linking.
 */
public class LinkCodeGenerator {

    private final SecureRandom random = new SecureRandom();

    /**
     * Generates a random numerical code of the given length.
     *
     * @param length length of the verification code (clamped to 4 to 8 digits)
     * @return generated code (e.g., "4821")
     */
    public String generateCode(int length) {
        // Clamped to 4..8 digits, so 10^8 stays within int range.
        int targetLength = Math.max(LinkCodeConfig.MIN_CODE_LENGTH, Math.min(LinkCodeConfig.MAX_CODE_LENGTH, length));
        int bound = (int) Math.pow(10, targetLength);
        int number = random.nextInt(bound);
        // Zero-pads so every code has exactly targetLength digits; for example 37 with length 4
        // gives "0037".
        return String.format("%0" + targetLength + "d", number);
    }
}
