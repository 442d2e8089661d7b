/*
 * Owns the LuckPerms integration. Construction runs the hook check and, if it passes and the
 * provider yields an API instance, builds the user and group managers, LuckPermsService and a
 * listener registered on that API, then marks the integration available. If either check fails,
 * those members stay null and isAvailable stays false, so callers should test isAvailable before
 * using getLuckPermsService or getGroupManager. The group cache, validator and resolver exist in
 * every case. close unregisters the listener, clears the cache and marks the integration
 * unavailable.
 */
package io.syrefen.synclink.luckperms;

import io.syrefen.synclink.luckperms.listener.LuckPermsListener;
import io.syrefen.synclink.luckperms.manager.GroupManager;
import io.syrefen.synclink.luckperms.manager.UserManager;
import io.syrefen.synclink.luckperms.model.GroupCache;
import io.syrefen.synclink.luckperms.service.LuckPermsProvider;
import io.syrefen.synclink.luckperms.service.LuckPermsService;
import io.syrefen.synclink.luckperms.service.PrimaryGroupResolver;
import io.syrefen.synclink.luckperms.validation.GroupValidator;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Optional;

import net.luckperms.api.LuckPerms;

public class LuckPermsManager implements AutoCloseable {

    private final PluginLogger logger;
    private final LuckPermsHook hook;
    private final LuckPermsProvider provider;
    private final GroupCache groupCache;
    private final GroupValidator validator;
    private final PrimaryGroupResolver resolver;

    private LuckPerms api;
    private UserManager userManager;
    private GroupManager groupManager;
    private LuckPermsService luckPermsService;
    private LuckPermsListener listener;

    /**
     * Set to true only at the end of a complete initialize, after the listener has been
     * registered.
     */
    private boolean available = false;

    public LuckPermsManager(PluginLogger logger) {
        this.logger = logger;
        this.hook = new LuckPermsHook(logger);
        this.provider = new LuckPermsProvider(logger);
        this.groupCache = new GroupCache();
        this.validator = new GroupValidator(logger);
        this.resolver = new PrimaryGroupResolver();

        // Initialization runs inside the constructor, so a new manager has already probed
        // LuckPerms and fired the ready or unavailable event.
        initialize();
    }

    private void initialize() {
        if (!hook.checkHook()) {
            return;
        }

        // The plugin can be enabled while the API service is still absent; that case is treated as
        // unavailable, without building the managers.
        Optional<LuckPerms> apiOpt = provider.getLuckPermsApi();
        if (apiOpt.isEmpty()) {
            logger.warn("LuckPerms API provider returned empty! Group integration disabled.");
            return;
        }

        this.api = apiOpt.get();
        this.userManager = new UserManager(api);
        this.groupManager = new GroupManager(api);
        this.luckPermsService = new LuckPermsService(userManager, groupManager, resolver, groupCache, logger);
        this.listener = new LuckPermsListener(groupCache, resolver, logger);

        // Registered only after the service and cache exist, so updates from LuckPerms are handled
        // by fully built objects.
        this.listener.register(api);
        this.available = true;

        logger.info("LuckPerms detected. API loaded. Primary group cache initialized.");
    }

    public boolean isAvailable() {
        return available;
    }

    public LuckPermsService getLuckPermsService() {
        return luckPermsService;
    }

    public GroupCache getGroupCache() {
        return groupCache;
    }

    public GroupValidator getValidator() {
        return validator;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    @Override
    public void close() {
        // The listener is null when initialization stopped early, so close also works on a manager
        // that never became available.
        if (listener != null) {
            listener.unregister();
        }
        if (groupCache != null) {
            groupCache.clear();
        }
        available = false;
        logger.info("LuckPerms integration layer closed.");
    }
}
