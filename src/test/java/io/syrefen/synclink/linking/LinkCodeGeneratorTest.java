/*
 * Checks that generated codes consist only of digits and that the requested length is clamped: 2
 * becomes 4, 6 stays 6, and 12 becomes 8.
 */
package io.syrefen.synclink.linking;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkCodeGeneratorTest {

    @ParameterizedTest(name = "length {0} gives {1} digits")
    @CsvSource({"2, 4", "6, 6", "12, 8"})
    void codesAreZeroPaddedDigitsOfTheClampedLength(int requested, int digits) {
        LinkCodeGenerator generator = new LinkCodeGenerator();
        Set<String> codes = new HashSet<>();
        // 500 codes: small values (which need zero padding) come up many times over.
        for (int i = 0; i < 500; i++) {
            String code = generator.generateCode(requested);
            assertTrue(code.matches("\\d{" + digits + "}"), code);
            codes.add(code);
        }
        // At 4 digits there are 10,000 possible codes, so 500 random draws leave far more than 100
        // distinct; constant or narrow output fails.
        assertTrue(codes.size() > 100, "codes should be random, got " + codes.size() + " distinct");
    }
}
