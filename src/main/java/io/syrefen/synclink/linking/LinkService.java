/*
 * Drives account linking between Minecraft players and Discord users over asynchronous
 * repositories. A player asks for a code through generateCodeForPlayer, which enforces a
 * per-player cooldown, deletes that player's older codes and stores a fresh unique code with an
 * expiry time. A Discord user then submits the code to processDiscordLink, which looks up the code
 * and the existing links, passes them to LinkValidator and, on SUCCESS, saves the link, consumes
 * the code, records history, fires PlayerLinkEvent and requests a two-way sync. The two unlink
 * methods remove a link from either side and fire PlayerUnlinkEvent. DiscordManager and SyncEngine
 * arrive through setters after construction: code generation fails until a ready DiscordManager is
 * set, and linking skips the sync request while no SyncEngine is set.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.api.events.LinkCodeGeneratedEvent;
import io.syrefen.synclink.api.events.PlayerLinkEvent;
import io.syrefen.synclink.api.events.PlayerUnlinkEvent;
import io.syrefen.synclink.database.entity.LinkCode;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.repository.LinkCodeRepository;
import io.syrefen.synclink.database.repository.LinkedPlayerRepository;
import io.syrefen.synclink.database.repository.RepositoryManager;
import io.syrefen.synclink.database.repository.SyncHistoryRepository;
import io.syrefen.synclink.discord.DiscordManager;
import net.dv8tion.jda.api.entities.User;
import io.syrefen.synclink.sync.SyncContext;
import io.syrefen.synclink.sync.SyncDirection;
import io.syrefen.synclink.sync.SyncEngine;
import io.syrefen.synclink.sync.SyncTrigger;
import io.syrefen.synclink.utils.EventUtil;
import io.syrefen.synclink.utils.PluginLogger;

import java.sql.Timestamp;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Main service class layer handling:
 * - Code Generation with cooldowns
 * - Asynchronous database lookups for validations and insertions
 * - Player Link/Unlink lifecycle with event communication
 */
public class LinkService {

    private final LinkedPlayerRepository playerRepository;
    private final LinkCodeRepository codeRepository;
    private final SyncHistoryRepository historyRepository;
    private final LinkCodeGenerator codeGenerator;
    private final LinkValidator validator;
    private final LinkCooldownManager cooldownManager;
    private final LinkCodeFormatter formatter;
    private final PluginLogger logger;
    
    /**
     * Not final because updateConfig can replace it at runtime; each method reads code length,
     * cooldown and expiry from whatever config is current at that moment instead of capturing a
     * copy up front.
     */
    private LinkCodeConfig config;

    // Set after construction through the setters
    private DiscordManager discordManager;
    private SyncEngine syncEngine;

    public LinkService(
            RepositoryManager repositoryManager,
            LinkCodeGenerator codeGenerator,
            LinkValidator validator,
            LinkCodeConfig config,
            PluginLogger logger
    ) {
        this.playerRepository = repositoryManager.getLinkedPlayerRepository();
        this.codeRepository = repositoryManager.getLinkCodeRepository();
        this.historyRepository = repositoryManager.getSyncHistoryRepository();
        this.codeGenerator = codeGenerator;
        this.validator = validator;
        // The cooldown manager and formatter are created here rather than injected, so every
        // LinkService has its own cooldown state, reachable by callers only through
        // getCooldownManager.
        this.cooldownManager = new LinkCooldownManager();
        this.formatter = new LinkCodeFormatter();
        this.config = config;
        this.logger = logger;
    }

    public void setDiscordManager(DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    public void setSyncEngine(SyncEngine syncEngine) {
        this.syncEngine = syncEngine;
    }

    public void updateConfig(LinkCodeConfig config) {
        this.config = config;
    }

    public LinkCodeConfig getConfig() {
        return config;
    }

    public LinkCooldownManager getCooldownManager() {
        return cooldownManager;
    }

    public LinkCodeFormatter getFormatter() {
        return formatter;
    }

    /**
     * Generates a brand new link code for a connected Minecraft player.
     * Validates cooldowns, removes the player's previous codes, and stores the new one asynchronously.
     */
    public CompletableFuture<LinkCode> generateCodeForPlayer(Player player) {
        // Checked before the cooldown, so a request made while the bot is missing or not ready
        // fails with DISCORD_BOT_UNAVAILABLE and does not use up the player's cooldown.
        if (discordManager == null || !discordManager.isReady()) {
            CompletableFuture<LinkCode> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalStateException("DISCORD_BOT_UNAVAILABLE"));
            return failed;
        }

        UUID uuid = player.getUniqueId();
        long remainingCooldown = cooldownManager.getRemainingCooldownSeconds(uuid, config.cooldownSeconds());
        
        // A positive remainder means the last generation is still too recent; the returned future
        // fails with a message that carries the wait, for example "Please wait 12 second(s)".
        if (remainingCooldown > 0) {
            logger.security("Excessive code generation attempt blocked for player " + player.getName() + " (" + uuid + "). Remaining cooldown: " + remainingCooldown + "s.");
            CompletableFuture<LinkCode> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Please wait " + remainingCooldown + " second(s) before generating another code."));
            return future;
        }

        // Recorded before any database work, so the cooldown starts even if the delete, the
        // uniqueness check or the save later fails.
        cooldownManager.recordGeneration(uuid);

        // Older codes of this player are removed first, and only after that delete completes does
        // generation start with attempt 0.
        return codeRepository.deleteByUuid(uuid)
                .thenCompose(v -> generateUniqueCodeRecursively(uuid, 0));
    }

    /**
     * Draws a candidate code and retries with attempt + 1 whenever it already exists in the
     * repository.
     */
    private CompletableFuture<LinkCode> generateUniqueCodeRecursively(UUID uuid, int attempt) {
        // Attempts are counted from 0, so candidates 0 through 9 are tried; reaching attempt 10
        // fails the future with no further draws.
        if (attempt >= 10) {
            CompletableFuture<LinkCode> failed = new CompletableFuture<>();
            failed.completeExceptionally(new RuntimeException("Unable to generate unique verification code after 10 attempts."));
            return failed;
        }

        String candidateCode = codeGenerator.generateCode(config.codeLength());
        return codeRepository.exists(candidateCode).thenCompose(exists -> {
            if (exists) {
                return generateUniqueCodeRecursively(uuid, attempt + 1);
            }

            long now = System.currentTimeMillis();
            // Minutes are converted to milliseconds and added to the creation time; with
            // expirationMinutes 10 the code expires 10 * 60 * 1000 = 600000 ms after now.
            long expiresAt = now + (config.expirationMinutes() * 60 * 1000L);

            LinkCode linkCode = new LinkCode(
                    candidateCode,
                    uuid,
                    new Timestamp(now),
                    new Timestamp(expiresAt),
                    false
            );

            // The code is saved as unused, and the event and log entry happen only after the save
            // completes; a failed save fails the returned future.
            return codeRepository.save(linkCode).thenApply(saved -> {
                logger.link("Player " + Bukkit.getOfflinePlayer(uuid).getName() + " (" + uuid + ") generated a " 
                 + config.codeLength() + "-digit verification code. (Expires in " + config.expirationMinutes() + " mins)");
                
                // The player may have logged out while the asynchronous steps ran, so
                // LinkCodeGeneratedEvent is fired only if they are still online.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    EventUtil.callEvent(new LinkCodeGeneratedEvent(player, candidateCode, config.expirationMinutes()));
                }

                return linkCode;
            });
        });
    }

    /**
     * Validates a code submitted by a Discord user.
     * Performs asynchronous database reads, followed by DB writes on success.
     */
    public CompletableFuture<LinkValidator.ValidationResult> processDiscordLink(String code, User discordUser) {
        // Step 1: Check if Discord user is already linked
        return playerRepository.findByDiscordId(discordUser.getId()).thenCompose(dcCheckOpt -> {
            // A Discord account that already has a link is rejected before the code is even looked
            // up, and the code stays unused.
            if (dcCheckOpt.isPresent()) {
                logger.linkFail(discordUser.getAsTag(), discordUser.getId(), "DISCORD_ALREADY_LINKED");
                return CompletableFuture.completedFuture(LinkValidator.ValidationResult.DISCORD_ALREADY_LINKED);
            }

            // Step 2: Check if code exists
            return codeRepository.findById(code).thenCompose(linkCodeOpt -> {
                // An unknown code ends here and never reaches the validator.
                if (linkCodeOpt.isEmpty()) {
                    logger.linkFail(discordUser.getAsTag(), discordUser.getId(), "CODE_NOT_FOUND");
                    return CompletableFuture.completedFuture(LinkValidator.ValidationResult.CODE_NOT_FOUND);
                }

                LinkCode linkCode = linkCodeOpt.get();
                UUID uuid = linkCode.uuid();

                // Step 3: Check if the Minecraft player on this code is already linked
                CompletableFuture<Optional<LinkedPlayer>> mcCheck = playerRepository.findById(uuid);
                // The Discord side was already checked in step 1, so an empty Optional is passed
                // and the validator's Discord check cannot fail at this point.
                CompletableFuture<Optional<LinkedPlayer>> dcCheck = CompletableFuture.completedFuture(Optional.empty());

                // The result future completes once validation and the branch below run. The link is
                // saved before that, so a caller can read it back; the delete and history writes
                // are started but not awaited, so their failures do not reach the caller.
                return mcCheck.thenCombine(dcCheck, (mcOpt, dcOpt) -> {
                    // Step 4: Details pass through pure evaluation layer
                    LinkValidator.ValidationResult result = validator.validateLinkRequest(linkCodeOpt, mcOpt, dcOpt);
                    
                    // Every other result only logs the failure; nothing is written and the code
                    // stays in the repository.
                    if (result == LinkValidator.ValidationResult.SUCCESS) {
                        // Step 5: Link creation and database updates
                        Timestamp now = new Timestamp(System.currentTimeMillis());
                        // The name is taken from the online player, then from the server's offline
                        // player record, and falls back to the literal "OfflinePlayer" when
                        // neither yields a name.
                        String mcUsername = Optional.ofNullable(Bukkit.getPlayer(uuid))
                                .map(Player::getName)
                                .orElse(Bukkit.getOfflinePlayer(uuid).getName() != null ? Bukkit.getOfflinePlayer(uuid).getName() : "OfflinePlayer");

                        // The same timestamp is used for all three time fields of the new link.
                        LinkedPlayer linkedPlayer = new LinkedPlayer(
                                uuid,
                                mcUsername,
                                discordUser.getId(),
                                discordUser.getAsTag(),
                                now,
                                now,
                                now
                        );

                        // Store the link, consume the code and record history
                        playerRepository.save(linkedPlayer).join();
                        codeRepository.delete(code);
                        historyRepository.logHistory(uuid, "LINK", "Linked to Discord: " + discordUser.getAsTag() + " (" + discordUser.getId() + ")");

                        // The guild id is only for the log line; any missing link in the manager,
                        // guild cache or guild chain gives "N/A" rather than an exception.
                        String guildId = (discordManager != null && discordManager.getGuildCache() != null && discordManager.getGuildCache().getGuild() != null)
                                ? discordManager.getGuildCache().getGuild().getId()
                                : "N/A";

                        logger.linkSuccess(mcUsername, uuid.toString(), discordUser.getAsTag(), discordUser.getId(), guildId);

                        // Fire plugin API events
                        EventUtil.callEvent(new PlayerLinkEvent(linkedPlayer, discordUser));

                        // Without a SyncEngine the link is still made and reported as SUCCESS,
                        // only the follow-up sync in both directions is skipped.
                        if (syncEngine != null) {
                            syncEngine.requestSync(new SyncContext(
                                    uuid,
                                    null,
                                    SyncDirection.BOTH,
                                    SyncTrigger.PLAYER_LINK,
                                    System.currentTimeMillis()
                            ));
                        }
                    } else {
                        logger.linkFail(discordUser.getAsTag(), discordUser.getId(), result.name());
                    }

                    return result;
                });
            });
        });
    }

    /**
     * Unlinks a Minecraft player from Discord.
     */
    public CompletableFuture<Boolean> unlinkPlayer(UUID uuid) {
        // Returns false without any side effect when the player has no link.
        return playerRepository.findById(uuid).thenCompose(opt -> {
            if (opt.isEmpty()) return CompletableFuture.completedFuture(false);
            
            LinkedPlayer player = opt.get();
            return playerRepository.delete(uuid).thenApply(success -> {
                // History, log and PlayerUnlinkEvent are written only when the repository reports
                // that a row was removed; the Discord id comes from the link read before deletion.
                if (success) {
                    historyRepository.logHistory(uuid, "UNLINK", "Unlinked from Discord ID: " + player.discordId());
                    logger.unlink(player.minecraftUsername(), uuid.toString(), player.discordId(), "Minecraft Player", "Manual /unlink command");
                    EventUtil.callEvent(new PlayerUnlinkEvent(uuid, player.discordId()));
                }
                return success;
            });
        });
    }

    /**
     * Unlinks a Discord user from Minecraft.
     */
    public CompletableFuture<Boolean> unlinkDiscordUser(String discordId) {
        // Same flow as unlinkPlayer but keyed by Discord id; the link is read first so the
        // Minecraft UUID and name are still known after the delete.
        return playerRepository.findByDiscordId(discordId).thenCompose(opt -> {
            if (opt.isEmpty()) return CompletableFuture.completedFuture(false);

            LinkedPlayer player = opt.get();
            return playerRepository.deleteByDiscordId(discordId).thenCompose(success -> {
                if (success) {
                    historyRepository.logHistory(player.uuid(), "UNLINK", "Unlinked via Discord command.");
                    logger.unlink(player.minecraftUsername(), player.uuid().toString(), discordId, "Discord User", "Manual Discord /unlink command");
                    EventUtil.callEvent(new PlayerUnlinkEvent(player.uuid(), discordId));
                }
                // The future always completes with the delete result, so a false from the
                // repository gives false with no history entry or event.
                return CompletableFuture.completedFuture(success);
            });
        });
    }

    public CompletableFuture<Optional<LinkedPlayer>> getProfileByUuid(UUID uuid) {
        return playerRepository.findById(uuid);
    }

    public CompletableFuture<Optional<LinkedPlayer>> getProfileByDiscordId(String discordId) {
        return playerRepository.findByDiscordId(discordId);
    }
}
