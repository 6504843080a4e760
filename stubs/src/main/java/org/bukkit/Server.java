// Spigot/Paper API stand-in.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();
    BukkitScheduler getScheduler();
    Player getPlayerExact(String name);
    PluginManager getPluginManager();
}
