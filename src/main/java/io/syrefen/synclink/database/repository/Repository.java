package io.syrefen.synclink.database.repository;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Base asynchronous repository interface containing core persistence operations.
 *
 * @param <T> the storage entity type
 * @param <ID> the key/identifier type
 */
public interface Repository<T, ID> {

    /**
     * Saves or persists a given entity asynchronously.
     *
     * @param entity the entity to save
     * @return CompletableFuture of the save operation completion
     */
    CompletableFuture<Void> save(T entity);

    /**
     * Fetches an entity by unique identifier asynchronously.
     *
     * @param id the unique identifier
     * @return CompletableFuture returning an Optional containing the entity, or empty
     */
    CompletableFuture<Optional<T>> findById(ID id);

    /**
     * Deletes an entity by unique identifier asynchronously.
     *
     * @param id the entity identifier
     * @return CompletableFuture containing success status of the operation
     */
    CompletableFuture<Boolean> delete(ID id);

    /**
     * Checks if an entity exists by unique identifier asynchronously.
     *
     * @param id the entity identifier
     * @return CompletableFuture containing true if the entity exists
     */
    CompletableFuture<Boolean> exists(ID id);

    /**
     * Fetches all entities in the given repository table asynchronously.
     *
     * Use with caution on large dataset cardinality (can flood bandwidth/heap if unpaginated).
     *
     * @return CompletableFuture containing the list of entities
     */
    CompletableFuture<List<T>> findAll();
}
