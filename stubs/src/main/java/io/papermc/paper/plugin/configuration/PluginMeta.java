// Stand-in for Paper's API (io.papermc.paper.plugin.configuration.PluginMeta): the plug-in's declared name and version.
package io.papermc.paper.plugin.configuration;

import org.jetbrains.annotations.NotNull;

public interface PluginMeta {

    @NotNull String getName();

    @NotNull String getVersion();
}
