/*
 * Builds chat messages as lists of Adventure components, one component per displayed line, each
 * parsed from MiniMessage markup. Every public method returns a new list framed top and bottom by
 * the same separator, with a gradient title, blank spacer lines and a coloured status heading.
 * Callers send the lines in list order. Dynamic values enter only through parsed placeholders. The
 * code line also carries a click-to-copy action and a hover hint.
 */
package io.syrefen.synclink.linking;

import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Utility to format SyncLink verification code messages, headers, and
 * hover-enabled components consistently.
 */
public class LinkCodeFormatter {

    /**
     * Formats the multi-line account linking code message component.
     */
    public List<Component> formatCodeMessage(String code, int expirationMinutes) {
        // A new ArrayList is built on each call, so callers may change the returned list without
        // affecting later messages.
        List<Component> lines = new ArrayList<>();
        // SEPARATOR is declared at the bottom of the class, but as a static constant it is set
        // before any instance method runs.
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink • Account Linking</bold></gradient>"));
        // Component.empty() gives a blank line that spaces the title from the heading.
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<green><bold>✅ Verification Code Generated</bold></green>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>Verification Code:</gray>"));

        // The chat shows the code in brackets, for example [ 4821 ] for the code 4821, but
        // clicking copies only the bare string 4821. Hovering shows the copy hint.
        Component clickableCode = MiniMessageUtil.parse("<yellow><bold>[ <code_val> ]</bold></yellow>", Placeholder.parsed("code_val", code))
                .clickEvent(ClickEvent.copyToClipboard(code))
                .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Copy Verification Code</yellow>")));
        lines.add(clickableCode);

        lines.add(Component.empty());
        // The minutes value is turned into a string for the placeholder, so 5 reads as "Code
        // Expires in: 5 minutes"; the unit text stays plural even for 1.
        lines.add(MiniMessageUtil.parse("<gray>• Code Expires in:</gray> <yellow><exp> minutes</yellow>",
                Placeholder.parsed("exp", String.valueOf(expirationMinutes))));
        lines.add(MiniMessageUtil.parse("<gray>• Next Step:</gray> <white>Use </white><aqua>/link <code></aqua><white> in Discord to finish linking.</white>"));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        return lines;
    }

    /**
     * Formats the message displayed when the account is already linked.
     */
    public List<Component> formatAlreadyLinkedMessage(String discordUser, String discordId) {
        // Same frame and title as the code message; only the heading and body differ.
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink • Account Linking</bold></gradient>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<green><bold>✅ Account Already Linked</bold></green>"));
        lines.add(Component.empty());
        // A null user or id is replaced by a fixed label before substitution, so a null id appears
        // as (N/A) and a null user as Linked User.
        lines.add(MiniMessageUtil.parse("<gray>Your Minecraft account is connected to Discord user <white><user></white> (<aqua><id></aqua>).</gray>",
                Placeholder.parsed("user", discordUser != null ? discordUser : "Linked User"),
                Placeholder.parsed("id", discordId != null ? discordId : "N/A")));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>Use <yellow>/unlink</yellow> if you wish to disconnect this account.</gray>"));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        return lines;
    }

    /**
     * Formats a multi-line message notifying the player
     * that the Discord bot is offline or unavailable.
     */
    public List<Component> formatDiscordUnavailableMessage() {
        // Takes no input and builds identical lines on every call.
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        // This title is shorter than the other two and drops the Account Linking suffix.
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink</bold></gradient>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<red><bold>❌ Discord Bot Unavailable</bold></red>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>The Discord bot is currently offline or not connected.</gray>"));
        lines.add(MiniMessageUtil.parse("<gray>Account linking is temporarily unavailable.</gray>"));
        lines.add(Component.empty());
        lines.add(MiniMessageUtil.parse("<gray>Please contact the server administrator and try again later.</gray>"));
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        return lines;
    }

    /**
     * A dark gray row of repeated line characters, used as the top and bottom border of all three
     * messages.
     */
    private static final String SEPARATOR = "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>";
}
