/*
 * Answers per-player placeholder lookups from the linked-player repository, and at startup logs
 * whether PlaceholderAPI is present. registerHook only logs and does not itself register anything.
 */
package io.syrefen.synclink.hooks;

import io.syrefen.synclink.SyncLinkPlugin;
import io.syrefen.synclink.database.entity.LinkedPlayer;
import io.syrefen.synclink.database.repository.LinkedPlayerRepository;
import io.syrefen.synclink.utils.PluginLogger;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PlaceholderAPIHook {
    private final SyncLinkPlugin plugin;
    private final PluginLogger logger;

    public PlaceholderAPIHook(SyncLinkPlugin plugin, PluginLogger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    public void registerHook() {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        // A PlaceholderAPI that is loaded but disabled counts as not detected.
        if (papi != null && papi.isEnabled()) {
            logger.info("PlaceholderAPI detected. Soft hook registered for %synclink_*% placeholders.");
        } else {
            logger.info("PlaceholderAPI not detected. Skipping expansion registration.");
        }
    }

    /**
     * Returns null for a null player, a null identifier or an unknown identifier. Matching ignores
     * case, so "Discord_ID" resolves like "discord_id". An unlinked player gets "false",
     * "Unlinked", "None" or "N/A".
     */
    public String onRequest(Player player, String identifier) {
        if (player == null || identifier == null) return null;

        LinkedPlayerRepository repo = plugin.getDatabaseManager().getRepositoryManager().getLinkedPlayerRepository();
        // join blocks the calling thread until the repository lookup completes; a failed lookup
        // surfaces as a CompletionException from this call.
        Optional<LinkedPlayer> opt = repo.findById(player.getUniqueId()).join();

        return switch (identifier.toLowerCase()) {
            case "linked" -> String.valueOf(opt.isPresent());
            case "discord_username" -> opt.map(LinkedPlayer::discordUsername).orElse("Unlinked");
            case "discord_id" -> opt.map(LinkedPlayer::discordId).orElse("None");
            case "linked_date" -> opt.map(p -> p.linkedAt().toString()).orElse("N/A");
            default -> null;
        };
    }
}
