/*
 * Tests AuditLogger directly, with no server running. Each test builds a logger whose anonymous
 * java.util.logging Logger copies every published message into a list, writes under a JUnit
 * temporary folder, and is closed before its files are read back. One test checks that
 * secret-looking text is masked the same way in the captured console output and in errors.log. The
 * other checks that each category method writes exactly one file, as a single line of the form
 * "[date time] [LABEL] [thread] message".
 */
package io.syrefen.synclink.audit;

import io.syrefen.synclink.utils.PluginLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

class AuditLoggerTest {

    /**
     * JUnit injects a fresh directory for each test, so the logs folder starts empty and logFiles
     * sees only what that test wrote.
     */
    @TempDir
    Path dataFolder;
    /**
     * JUnit creates a new test instance per method by default, so this list starts empty for every
     * test, and the exact-list assertion can compare against it.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();

    /** Files and console on, Discord off; close() flushes the writer. */
    private AuditLogger open() {
        Logger logger = Logger.getAnonymousLogger();
        // Without this, records would also reach the root console handler; turning it off keeps
        // the capture list as the single destination the assertions read.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { console.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        AuditConfig config = new AuditConfig(true, true, true, false, true, 30, false, "", "", "INFO", Map.of());
        // The same Logger backs both AuditLogger and PluginLogger, so the capture list sees output
        // from either path.
        return new AuditLogger(logger, dataFolder.toFile(), config, new PluginLogger(logger));
    }

    private List<String> logFiles() throws IOException {
        // Files.list throws if logs was never created; try-with-resources closes the directory
        // stream, and sorting gives a stable order to compare.
        try (Stream<Path> files = Files.list(dataFolder.resolve("logs"))) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    /**
     * '|' is the delimiter so the commas, colons and equals signs inside messages stay in one
     * column; each row is the raw message, then the expected masked text.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            Bot login with token: abc.DEF_12-3 failed               | Bot login with token: [REDACTED_TOKEN] failed
            payload {"token":"abc123"} sent                         | payload {"token":"[REDACTED_TOKEN]"} sent
            Pool: Password = hunter2, host=db                       | Pool: Password = [REDACTED_PASSWORD], host=db
            bot MTIzNDU2Nzg5MDEyMzQ1Njc4O.GaBcDe.abcdefghijklmnopqrstuvwxyz012 up | bot [REDACTED_DISCORD_TOKEN] up
            """)
    void secretsAreRedactedOnConsoleAndOnDisk(String message, String redacted) throws IOException {
        AuditLogger audit = open();
        audit.error(message);
        // Closing flushes the writer; without it errors.log could still be empty when read.
        audit.close();

        // The console copy carries only the category prefix and the masked message: nothing else
        // is published, or the one-element list would not match.
        assertEquals(List.of("[ERRORS] " + redacted), console);
        String file = Files.readString(dataFolder.resolve("logs/errors.log"));
        // The file line adds a timestamp and the name of the test thread in brackets before the
        // same masked text.
        assertTrue(file.contains("] [ERRORS] [" + Thread.currentThread().getName() + "] " + redacted), file);
    }

    /**
     * Each row gives the method label, the call, the file it must create and the label inside the
     * line. link and linkSuccess share link.log but use different labels; error with an exception
     * still goes to errors.log.
     */
    static Stream<Arguments> categories() {
        return Stream.of(
                arguments("info", (Consumer<AuditLogger>) a -> a.info("m"), "latest.log", "PLUGIN"),
                arguments("warn", (Consumer<AuditLogger>) a -> a.warn("m"), "security.log", "SECURITY"),
                arguments("error", (Consumer<AuditLogger>) a -> a.error("m", new IllegalStateException()), "errors.log", "ERRORS"),
                arguments("discord", (Consumer<AuditLogger>) a -> a.discord("m"), "discord.log", "DISCORD"),
                arguments("database", (Consumer<AuditLogger>) a -> a.database("m"), "database.log", "DATABASE"),
                arguments("sync", (Consumer<AuditLogger>) a -> a.sync("m"), "sync.log", "ROLE_SYNC"),
                arguments("link", (Consumer<AuditLogger>) a -> a.link("m"), "link.log", "CODE_GENERATION"),
                arguments("linkSuccess", (Consumer<AuditLogger>) a -> a.linkSuccess("Steve", "u", "steve", "1", "2"), "link.log", "LINK"),
                arguments("unlink", (Consumer<AuditLogger>) a -> a.unlink("Steve", "u", "1", "admin", "why"), "unlink.log", "UNLINK"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("categories")
    void eachCategoryLandsInItsOwnFile(String method, Consumer<AuditLogger> call, String file, String label) throws IOException {
        AuditLogger audit = open();
        call.accept(audit);
        audit.close();

        // Exactly one file means a category never also writes to another file; latest.log only
        // appears for the info row.
        assertEquals(List.of(file), logFiles());
        // strip drops the trailing newline; since '.' in the pattern does not cross line breaks,
        // the whole file must be one line, even for the error call that passes an exception.
        String line = Files.readString(dataFolder.resolve("logs").resolve(file)).strip();
        assertTrue(line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[" + label + "] \\[[^]]+] .+"), line);
    }
}
