// Stand-in for LuckPerms (not the real plug-in): the Bukkit plug-in "LuckPerms" that the stand-in
// server enables before the jar plug-ins (unless started with --no-luckperms); it offers the in-memory
// LuckPermsStandIn as the LuckPerms API and adds the console word `lp`.
package io.syrefen.synclink.stubs.luckperms;

import java.util.UUID;

import io.syrefen.synclink.stubs.server.StubExtension;
import io.syrefen.synclink.stubs.server.StubServer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Found by the stand-in server through META-INF/services (StubExtension), one instance per server start. */
public final class LuckPerms extends JavaPlugin implements StubExtension {

    /**
     * A fixed version string; the real plug-in reports its own release version.
     */
    public static final String VERSION = "5.4.0-standin";

    private LuckPermsStandIn standIn;

    @Override
    public void start(StubServer server) {
        if (server.hasFlag("--no-luckperms")) return;
        server.registerBuiltin(this, new PluginDescriptionFile("LuckPerms", VERSION, LuckPerms.class.getName()));
        server.registerConsoleWord("lp", "lp creategroup|deletegroup|listgroups|user|group ...: LuckPerms stand-in (lp help)",
                (s, words) -> {
                    if (standIn == null) s.print("LuckPerms is not enabled");
                    else standIn.handle(words);
                });
    }

    @Override
    public void onEnable() {
        standIn = new LuckPermsStandIn();
        standIn.setPlayerLookup(LuckPerms::lookup);
        if (getServer() instanceof StubServer server) standIn.printer = server::print;
        standIn.register();
        Bukkit.getServicesManager().register(net.luckperms.api.LuckPerms.class, standIn.api(), this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        Bukkit.getServicesManager().unregister(net.luckperms.api.LuckPerms.class, standIn.api());
        standIn.unregister();
        standIn = null;
    }

    /** An online player, then a known one; else, on an offline-mode server, the offline UUID. */
    private static UUID lookup(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(known.getName())) return known.getUniqueId();
        }
        return Bukkit.getOnlineMode() ? null : LuckPermsStandIn.offlineUuid(name);
    }
}
