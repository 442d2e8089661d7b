package io.syrefen.synclink.audit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

import java.util.Date;
import java.util.Map;

/**
 * Stateless utility class responsible for generating JDA MessageEmbeds
 * formatted specifically for Discord Audit Log delivery.
 */
public final class AuditEmbedFactory {

    private AuditEmbedFactory() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated.");
    }

    /**
     * Creates a Discord embed representing a system event.
     *
     * @param category    The log category triggering the embed (determines color/icon).
     * @param title       Short, descriptive title.
     * @param description Plain text detailed message description.
     * @param details     Map of key-value inline embed fields (optional).
     * @return A fully built JDA {@link MessageEmbed} instance ready to send.
     */
    public static MessageEmbed createAuditEmbed(LogCategory category, String title, String description, Map<String, String> details) {
        // The icon switch has no case for ROLE_SYNC, LINK, ERRORS and similar primary categories,
        // so most calls get the generic info icon.
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle(getCategoryIcon(category) + " " + title)
                .setColor(category.getColor())
                .setDescription(description)
                .setFooter("Powered by SyncLink")
                .setTimestamp(new Date().toInstant());

        if (details != null && !details.isEmpty()) {
            for (Map.Entry<String, String> entry : details.entrySet()) {
                String key = entry.getKey();
                // Null values are shown as "N/A" so a missing detail still produces a field
                // instead of failing the build.
                String val = entry.getValue() != null ? entry.getValue() : "N/A";
                // Values are wrapped in backticks and placed inline; Discord limits the field
                // count and length per embed, so a large details map can make build() throw.
                builder.addField(key, "`" + val + "`", true);
            }
        }

        return builder.build();
    }

    /**
     * Maps category to a matching emoji icon character.
     */
    private static String getCategoryIcon(LogCategory category) {
        // Categories not listed here, including every primary audit category, take the default
        // icon.
        return switch (category) {
            case LINK_SUCCESS -> "✅";
            case LINK_FAIL -> "❌";
            case UNLINK -> "🔓";
            case SYNC -> "🔄";
            case ADMIN -> "⚙️";
            case SECURITY -> "🔒";
            case WARN -> "⚠️";
            case ERROR -> "💥";
            case DATABASE -> "🗄️";
            case DISCORD -> "🤖";
            default -> "ℹ️";
        };
    }
}
