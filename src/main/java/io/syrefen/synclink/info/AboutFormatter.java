/*
 * Turns a PluginInfo record into the lines of an about message as Adventure components, parsed
 * from MiniMessage strings with values inserted through placeholders. The nine lines come in a
 * fixed order: separator, title with version, blank, description, blank, developer line with hover
 * text, repository link, support link, separator.
 */
package io.syrefen.synclink.info;

import io.syrefen.synclink.utils.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

public class AboutFormatter {
    private static final String SEPARATOR = "<dark_gray>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</dark_gray>";

    /**
     * Builds and returns a new mutable list on each call.
     */
    public List<Component> formatAbout(PluginInfoProvider.PluginInfo info) {
        List<Component> lines = new ArrayList<>();
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        
        // Placeholder.parsed lets the inserted version and description carry MiniMessage tags of
        // their own, which are rendered rather than shown as literal text.
        lines.add(MiniMessageUtil.parse("<gradient:#5865F2:#57F287><bold>🔗 SyncLink v<version></bold></gradient>", Placeholder.parsed("version", info.version())));
        lines.add(Component.empty());
        
        lines.add(MiniMessageUtil.parse("<gray><desc></gray>", Placeholder.parsed("desc", info.description())));
        lines.add(Component.empty());
        
        Component devComp = MiniMessageUtil.parse("<gray>• Developer: <white><dev></white></gray>", Placeholder.parsed("dev", info.developer()))
            .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Built by Acme Works</yellow>")));
        lines.add(devComp);

        // The visible text is fixed. The URL from info is only attached as a click action that
        // opens it, with the hover text acting as the prompt.
        Component githubComp = MiniMessageUtil.parse("<gray>• GitHub: <blue><underlined>View Repository</underlined></blue></gray>")
            .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Open GitHub Repository</yellow>")))
            .clickEvent(ClickEvent.openUrl(info.githubUrl()));
        lines.add(githubComp);

        Component discordComp = MiniMessageUtil.parse("<gray>• Support: <blue><underlined>Join Support Server</underlined></blue></gray>")
            .hoverEvent(HoverEvent.showText(MiniMessageUtil.parse("<yellow>Join Support Server</yellow>")))
            .clickEvent(ClickEvent.openUrl(info.supportDiscord()));
        lines.add(discordComp);
        
        lines.add(MiniMessageUtil.parse(SEPARATOR));
        return lines;
    }
}
