package io.syrefen.synclink.database.repository;

import io.syrefen.synclink.database.entity.LinkedPlayer;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Repository managing linked Minecraft-Discord accounts.
 */
public interface LinkedPlayerRepository extends Repository<LinkedPlayer, UUID> {

    /**
     * Finds a linked player by their associated Discord ID.
     *
     * @param discordId the Discord user snowflake string
     * @return CompletableFuture containing the linked player if found
     */
    CompletableFuture<Optional<LinkedPlayer>> findByDiscordId(String discordId);

    /**
     * Removes a linked player by Discord ID.
     *
     * @param discordId the Discord user snowflake string
     * @return CompletableFuture containing operation success state
     */
    CompletableFuture<Boolean> deleteByDiscordId(String discordId);

    /**
     * Counts the total number of linked players.
     *
     * @return CompletableFuture containing the total count
     */
    CompletableFuture<Integer> countAll();
}
