/*
 * Starts a server whose update-check URL points at a local VERSION file and checks the log line
 * for a newer version, an equal version and a missing file.
 */
package io.syrefen.synclink.utils;

import io.syrefen.synclink.PluginConstants;
import io.syrefen.synclink.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UpdateCheckerTest {

    /** A blank version leaves the file out, so reading it fails. */
    @ParameterizedTest(name = "latest {0}")
    @CsvSource(delimiter = '|', textBlock = """
            1.2.0 | An update is available: SyncLink v1.2.0 (running v1.0.0). Download: %s
            1.0.0 | SyncLink is up to date (v1.0.0).
                  | Could not check for updates
            """)
    void startLogsTheUpdateCheckOutcome(String latest, String expected, @TempDir Path dir) throws Exception {
        Path file = dir.resolve("VERSION");
        // A blank CSV cell arrives as null, so no file is written.
        if (latest != null) Files.writeString(file, latest + "\n");
        try (TestServer test = TestServer.start(Map.of("config.yml", Map.of("plugin.update-check-url", file.toUri().toString())), "--no-luckperms")) {
            // %s is filled with the project link; the other expected lines have no %s and stay as
            // written.
            test.awaitLog(expected.formatted(PluginConstants.GITHUB_URL));
        }
    }
}
