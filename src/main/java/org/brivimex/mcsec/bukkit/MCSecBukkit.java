/*
 * Bridges Spigot/Paper server events and the /mcsec admin command to a shared MCSecCore instance.
 * onEnable builds the core with a Platform adapter for logging, the data folder and the version
 * string, starts it, and only then registers the event handlers. Each handler pulls the player's
 * UUID, IP or message out of the Bukkit event and passes them to the matching core call. Only the
 * login and book handlers act on the event themselves: the first turns the core's verdict into a
 * kick, the second cancels oversized books.
 */
package org.brivimex.mcsec.bukkit;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.brivimex.mcsec.core.MCSecCore;

/**
 * Spigot/Paper: thin calls into MCSecCore plus the /mcsec command.
 */
public final class MCSecBukkit extends JavaPlugin implements Listener {

    /**
     * Assigned in onEnable and null before that, which is why onDisable checks it.
     */
    private MCSecCore core;

    @Override public void onEnable() {
        core = new MCSecCore(new MCSecCore.Platform() {
            public void info(String m) { getLogger().info(m); }
            public void warn(String m) { getLogger().warning(m); }
            public File dataFolder() { return getDataFolder(); }
            public String platformName() { return "Spigot/Paper " + Bukkit.getBukkitVersion(); }
        });
        core.start();
        // Handlers are registered after core.start() returns, so no event reaches a core that has
        // not been started.
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * If onEnable never assigned the core, there is nothing to stop.
     */
    @Override public void onDisable() { if (core != null) core.stop(); }

    // === events ===
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        // A non-null result is the kick message and null lets the login go ahead; LOWEST priority
        // runs this before other plugins' pre-login handlers.
        String kick = core.onLogin(e.getAddress(), e.getName());
        if (kick != null) e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kick);
    }

    @EventHandler public void onJoin(PlayerJoinEvent e) { core.onJoined(e.getPlayer().getUniqueId()); }
    @EventHandler public void onQuit(PlayerQuitEvent e) { core.onQuit(e.getPlayer().getUniqueId()); }
    @EventHandler(ignoreCancelled = true) public void onPing(ServerListPingEvent e) { core.onPing(e.getAddress()); }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        // The player's socket address can be null, in which case the core gets a null IP.
        core.onChat(p.getUniqueId(), p.getAddress() == null ? null : p.getAddress().getAddress(), e.getMessage());
    }

    // Guard against huge-book packet/lag abuse: cancel, report to core and kick.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBook(PlayerEditBookEvent e) {
        BookMeta m = e.getNewBookMeta();
        // Null pages add nothing to the count; either limit trips the guard, so 90 pages of 1,200
        // characters (108,000) is rejected though the page count is fine.
        int pages = m.getPageCount(), chars = 0;
        for (String s : m.getPages()) if (s != null) chars += s.length();
        if (pages > 100 || chars > 102_500) {
            e.setCancelled(true);
            Player p = e.getPlayer();
            core.onHugeBook(p.getAddress() == null ? null : p.getAddress().getAddress(), pages, chars);
            // The kick is handed to the scheduler to run on a later tick instead of from inside
            // the event handler.
            Bukkit.getScheduler().runTask(this, () -> p.kickPlayer("Invalid book."));
        }
    }

    // === /mcsec ===
    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] a) {
        // Permission is checked here for every subcommand; with no arguments the command acts as
        // "status".
        if (!s.hasPermission("mcsec.admin")) { s.sendMessage(ChatColor.RED + "You don't have permission."); return true; }
        if (a.length == 0 || a[0].equalsIgnoreCase("status")) {
            for (String l : core.status()) s.sendMessage(ChatColor.GOLD + "[MCSec] " + ChatColor.WHITE + l);
            return true;
        }
        if (a[0].equalsIgnoreCase("reload")) { core.reload(); s.sendMessage(ChatColor.GOLD + "[MCSec] " + ChatColor.WHITE + "Reloaded."); return true; }
        // "check" or "report" with too few arguments falls through to the usage line at the end.
        if (a[0].equalsIgnoreCase("check") && a.length >= 2) {
            String ip = resolve(a[1]);
            if (ip == null) { s.sendMessage(ChatColor.RED + "Not an online player or an IP address."); return true; }
            // The result reaches the sender only through this callback, so it may arrive after
            // onCommand has returned.
            core.check(ip, r -> s.sendMessage(ChatColor.GOLD + "[MCSec] " + ChatColor.WHITE + ip + ": " + r));
            return true;
        }
        if (a[0].equalsIgnoreCase("report") && a.length >= 3) {
            String ip = resolve(a[1]);
            if (ip == null || !MCSecCore.CATEGORIES.contains(a[2])) {
                s.sendMessage(ChatColor.RED + "Usage: /mcsec report <player|ip> <category> [evidence]. Categories: " + String.join(", ", MCSecCore.CATEGORIES));
                return true;
            }
            String ev = a.length > 3 ? String.join(" ", Arrays.copyOfRange(a, 3, a.length)) : "reported by staff";
            try {
                boolean ok = core.report(InetAddress.getByName(ip), a[2], ev);
                s.sendMessage(ChatColor.GOLD + "[MCSec] " + ChatColor.WHITE + (ok ? "Report queued." : "Not sent (reported recently, private address or reporting is off)."));
            } catch (Exception ex) { s.sendMessage(ChatColor.RED + "Bad address."); }
            return true;
        }
        s.sendMessage(ChatColor.GOLD + "/mcsec status | reload | check <player|ip> | report <player|ip> <category> [evidence]");
        return true;
    }

    private String resolve(String x) {
        Player p = Bukkit.getPlayerExact(x);
        if (p != null && p.getAddress() != null) return p.getAddress().getAddress().getHostAddress();
        return x.matches("[0-9a-fA-F:.]{3,45}") ? x : null;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String l, String[] a) {
        if (a.length == 1) return Arrays.asList("status", "reload", "check", "report");
        if (a.length == 3 && a[0].equalsIgnoreCase("report")) return MCSecCore.CATEGORIES;
        // Returning null hands completion back to Bukkit's default, which suggests online player
        // names, for the player/IP argument.
        return null;
    }
}
