package io.syrefen.synclink.luckperms.manager;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

/**
 * Manages user lookups, saves, and operations in LuckPerms.
 */
public class UserManager {

    private final LuckPerms api;

    public UserManager(LuckPerms api) {
        this.api = api;
    }

    /**
     * Loads a player's data into memory from storage.
     * 
     * @param uuid Player UUID
     * @return CompletableFuture with the loaded User
     */
    public CompletableFuture<User> loadUser(UUID uuid) {
        if (api == null || uuid == null) {
            // The failure travels inside the future instead of being thrown, so callers'
            // exceptionally handlers see it.
            return CompletableFuture.failedFuture(new IllegalArgumentException("API or UUID is null"));
        }
        return api.getUserManager().loadUser(uuid);
    }

    /**
     * Gets a loaded player instance without querying storage.
     * 
     * @param uuid Player UUID
     * @return Optional containing the User if loaded in instance memory
     */
    public Optional<User> getLoadedUser(UUID uuid) {
        if (api == null || uuid == null) return Optional.empty();
        // This call only checks memory and never touches storage, so an offline player who is not
        // loaded yields empty.
        return Optional.ofNullable(api.getUserManager().getUser(uuid));
    }

    /**
     * Saves player's LuckPerms permissions and groups asynchronously.
     * 
     * @param user User to save
     * @return CompletableFuture completing upon write
     */
    public CompletableFuture<Void> saveUser(User user) {
        if (api == null || user == null) {
            // A null user or API counts as an immediate success and nothing is written.
            return CompletableFuture.completedFuture(null);
        }
        return api.getUserManager().saveUser(user);
    }
}
