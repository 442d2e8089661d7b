package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.entity.LinkCode;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Repository managing one-time verification tokens (link codes) linking accounts.
 */
public interface LinkCodeRepository extends Repository<LinkCode, String> {

    /**
     * Finds an active, unused link code for the given Minecraft player UUID.
     *
     * @param uuid the player UUID
     * @return CompletableFuture containing an active link code if found
     */
    CompletableFuture<Optional<LinkCode>> findActiveByUuid(UUID uuid);

    /**
     * Deletes all link codes associated with a Minecraft player UUID.
     *
     * @param uuid the player UUID
     * @return CompletableFuture containing number of codes deleted
     */
    CompletableFuture<Integer> deleteByUuid(UUID uuid);

    /**
     * Marks a given link code as used.
     *
     * @param code the verification token string
     * @return CompletableFuture containing operation success state
     */
    CompletableFuture<Boolean> markAsUsed(String code);

    /**
     * Removes all expired or previously used codes from storage tables.
     *
     * @return CompletableFuture containing the number of records purged
     */
    CompletableFuture<Integer> purgeExpired();
}
