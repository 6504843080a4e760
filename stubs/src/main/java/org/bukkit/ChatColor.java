// Spigot/Paper API stand-in.
package org.bukkit;

public enum ChatColor {
    GOLD, WHITE, RED;
    @Override public String toString() { return "\u00a7" + "6fc".charAt(ordinal()); }
}
