// Spigot/Paper API stand-in.
package org.bukkit.scheduler;

public interface BukkitScheduler { void runTask(Object plugin, Runnable task); }
