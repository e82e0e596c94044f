// Stand-in for Bukkit's Server: the members the plugin reaches through JavaPlugin.getServer().
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    boolean isPrimaryThread();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    /** Online players only; null otherwise. */
    Player getPlayer(UUID id);
}
