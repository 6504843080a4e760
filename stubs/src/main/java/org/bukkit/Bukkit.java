// Spigot/Paper API stand-in.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    /**
     * Overwrites silently; Bukkit throws once a server is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
}
