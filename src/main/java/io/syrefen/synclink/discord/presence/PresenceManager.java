/*
 * Sets the bot's online status and activity from loosely typed strings. updatePresence turns the
 * status and activity-type strings into JDA values through two parsers. Each parser trims and
 * upper-cases its input and falls back to a default for null or unknown values. Both values are
 * then applied in one setPresence call and the outcome is logged.
 */
package io.syrefen.synclink.discord.presence;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import io.syrefen.synclink.utils.PluginLogger;

public class PresenceManager {

    private final PluginLogger logger;

    public PresenceManager(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Updates the Discord bot's presence dynamically.
     *
     * @param jda The JDA instance
     * @param statusStr The presence status (ONLINE, IDLE, DND, INVISIBLE)
     * @param activityTypeStr The activity type (PLAYING, WATCHING, LISTENING, COMPETING, CUSTOM)
     * @param activityText The text displayed
     */
    public void updatePresence(JDA jda, String statusStr, String activityTypeStr, String activityText) {
        // With no JDA instance there is no presence to change, so the call returns without doing
        // anything.
        if (jda == null) return;

        OnlineStatus status = parseStatus(statusStr);
        Activity activity = parseActivity(activityTypeStr, activityText);

        jda.getPresence().setPresence(status, activity);
        logger.info("Presence Updated » Status: " + status.name() + " | Activity: " + activity.getName());
    }

    private OnlineStatus parseStatus(String statusStr) {
        if (statusStr == null) return OnlineStatus.ONLINE;
        // Matching ignores case and surrounding whitespace, so " dnd " becomes "DND" and maps to
        // DO_NOT_DISTURB. Anything unrecognised yields ONLINE.
        return switch (statusStr.toUpperCase().trim()) {
            case "IDLE" -> OnlineStatus.IDLE;
            case "DND", "DO_NOT_DISTURB" -> OnlineStatus.DO_NOT_DISTURB;
            case "INVISIBLE" -> OnlineStatus.INVISIBLE;
            default -> OnlineStatus.ONLINE;
        };
    }

    private Activity parseActivity(String activityTypeStr, String activityText) {
        // Null or empty text falls back to a fixed default label, while whitespace-only text is
        // kept as given.
        String text = (activityText == null || activityText.isEmpty()) ? "SyncLink by Northwind Labs" : activityText;
        if (activityTypeStr == null) return Activity.playing(text);

        // For example, ("watching", "players") yields Activity.watching("players"), while an
        // unknown type such as "STREAMING" falls through to playing.
        return switch (activityTypeStr.toUpperCase().trim()) {
            case "WATCHING" -> Activity.watching(text);
            case "LISTENING" -> Activity.listening(text);
            case "COMPETING" -> Activity.competing(text);
            case "CUSTOM" -> Activity.customStatus(text);
            default -> Activity.playing(text);
        };
    }
}
