/*
 * Checks two cleanup jobs independently. LogRotationTask runs with a 30-day retention on a
 * temporary folder whose files have backdated modification times. LinkCleanupTask runs against the
 * link-code repository of a full TestServer and must remove expired and used codes while keeping
 * the active one.
 */
package io.syrefen.synclink.audit;

import io.syrefen.synclink.TestServer;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.repository.LinkCodeRepository;
import io.syrefen.synclink.linking.LinkCleanupTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Log rotation and the link-code cleanup. */
class HousekeepingTest {

    @Test
    void rotationDeletesLogsOlderThanTheRetentionButNeverLatest(@TempDir Path logs) throws Exception {
        long day = TimeUnit.DAYS.toMillis(1);
        // Every file gets the same content; only its age differs.
        for (String name : List.of("latest.log", "sync-2026-10-01.log", "sync-2026-11-25.log", "notes.txt")) {
            Files.writeString(logs.resolve(name), "x");
            // Age comes from the modification time, not the name: the name containing "11-25" is
            // set 5 days old, every other file 40 days old.
            Files.setLastModifiedTime(logs.resolve(name), FileTime.fromMillis(
                    System.currentTimeMillis() - (name.contains("11-25") ? 5 : 40) * day));
        }
        // With 30 days kept, of the three 40-day-old files only the older sync log goes:
        // latest.log is spared by name and notes.txt is left too.
        new LogRotationTask(logs.toFile(), 30).run();
        try (Stream<Path> left = Files.list(logs)) {
            assertEquals(List.of("latest.log", "notes.txt", "sync-2026-11-25.log"),
                    left.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void cleanupPurgesExpiredAndUsedCodes() throws Exception {
        try (TestServer test = TestServer.start()) {
            LinkCodeRepository codes = test.plugin.getDatabaseManager().getRepositoryManager().getLinkCodeRepository();
            long now = System.currentTimeMillis();
            // Three codes: one that expired a second ago, one with no expiry but marked used, and
            // one with no expiry and unused.
            codes.save(new LinkCode("1111", UUID.randomUUID(), null, new Timestamp(now - 1000), false)).join();
            codes.save(new LinkCode("2222", UUID.randomUUID(), null, null, true)).join();
            codes.save(new LinkCode("3333", UUID.randomUUID(), null, null, false)).join();

            new LinkCleanupTask(codes, test.plugin.getPluginLogger()).run();
            // The count of 2 covers the expired and the used code; waiting on the log line also
            // waits for the removal to finish.
            test.awaitLog("Removed 2 expired/used verification code(s) from database.");
            assertEquals(List.of(false, false, true), Stream.of("1111", "2222", "3333")
                    .map(code -> codes.exists(code).join()).toList());
        }
    }
}
