/*
 * Performs the same MCSecCore bridging as the Spigot plugin, but for a BungeeCord proxy. onEnable
 * creates and starts the core, then registers the event listener and the /mcsec command. Event
 * handlers turn BungeeCord's SocketAddress values into InetAddress through addr(), which yields
 * null for non-IP sockets, and then forward to the core. Command output goes through say(), which
 * adds the gold "[MCSec]" prefix to each line.
 */
package org.brivimex.mcsec.bungee;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.brivimex.mcsec.core.MCSecCore;

/**
 * BungeeCord: thin calls into MCSecCore plus the /mcsec command.
 */
public final class MCSecBungee extends Plugin implements Listener {

    private MCSecCore core;

    @Override public void onEnable() {
        core = new MCSecCore(new MCSecCore.Platform() {
            public void info(String m) { getLogger().info(m); }
            public void warn(String m) { getLogger().warning(m); }
            public File dataFolder() { return getDataFolder(); }
            public String platformName() { return "BungeeCord " + getProxy().getVersion(); }
        });
        core.start();
        getProxy().getPluginManager().registerListener(this, this);
        // The permission is given to the Command constructor, so BungeeCord checks mcsec.admin
        // before execute runs and command() does no check of its own.
        getProxy().getPluginManager().registerCommand(this, new Command("mcsec", "mcsec.admin") {
            @Override public void execute(CommandSender s, String[] a) { command(s, a); }
        });
    }

    @Override public void onDisable() { if (core != null) core.stop(); }

    private static InetAddress addr(SocketAddress sa) {
        // Any SocketAddress that is not an InetSocketAddress yields null, and callers pass that
        // null on to the core.
        return sa instanceof InetSocketAddress ? ((InetSocketAddress) sa).getAddress() : null;
    }

    // === events ===
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(PreLoginEvent e) {
        PendingConnection c = e.getConnection();
        String kick = core.onLogin(addr(c.getSocketAddress()), c.getName());
        if (kick != null) {
            // Cancelling refuses the connection, and the kick text from the core becomes the
            // reason the player sees.
            e.setCancelled(true);
            e.setCancelReason(new BaseComponent[]{ new TextComponent(kick) });
        }
    }

    @EventHandler public void onJoin(PostLoginEvent e) { core.onJoined(e.getPlayer().getUniqueId()); }
    @EventHandler public void onQuit(PlayerDisconnectEvent e) { core.onQuit(e.getPlayer().getUniqueId()); }
    @EventHandler public void onPing(ProxyPingEvent e) { core.onPing(addr(e.getConnection().getSocketAddress())); }

    @EventHandler
    public void onChat(ChatEvent e) {
        // Commands and senders that are not players are skipped, so only player chat reaches the
        // core.
        if (e.isCommand() || !(e.getSender() instanceof ProxiedPlayer)) return;
        ProxiedPlayer p = (ProxiedPlayer) e.getSender();
        core.onChat(p.getUniqueId(), addr(p.getSocketAddress()), e.getMessage());
    }

    // === /mcsec ===
    private void say(CommandSender s, String msg) {
        s.sendMessage(new TextComponent(ChatColor.GOLD + "[MCSec] " + ChatColor.WHITE + msg));
    }

    private void command(CommandSender s, String[] a) {
        if (a.length == 0 || a[0].equalsIgnoreCase("status")) {
            for (String l : core.status()) say(s, l);
            return;
        }
        if (a[0].equalsIgnoreCase("reload")) { core.reload(); say(s, "Reloaded."); return; }
        if (a[0].equalsIgnoreCase("check") && a.length >= 2) {
            String ip = resolve(a[1]);
            if (ip == null) { say(s, "Not an online player or an IP address."); return; }
            // The reply is sent only when the core invokes this callback.
            core.check(ip, r -> say(s, ip + ": " + r));
            return;
        }
        if (a[0].equalsIgnoreCase("report") && a.length >= 3) {
            String ip = resolve(a[1]);
            // The target must resolve and the category must match an entry in CATEGORIES exactly,
            // case included; otherwise usage is shown.
            if (ip == null || !MCSecCore.CATEGORIES.contains(a[2])) { say(s, "Usage: /mcsec report <player|ip> <category> [evidence]. Categories: " + String.join(", ", MCSecCore.CATEGORIES)); return; }
            String ev = a.length > 3 ? String.join(" ", Arrays.copyOfRange(a, 3, a.length)) : "reported by staff";
            try {
                say(s, core.report(InetAddress.getByName(ip), a[2], ev) ? "Report queued." : "Not sent (reported recently, private address or reporting is off).");
            } catch (Exception ex) { say(s, "Bad address."); }
            return;
        }
        say(s, "/mcsec status | reload | check <player|ip> | report <player|ip> <category> [evidence]");
    }

    private String resolve(String x) {
        // An online player's IP takes precedence; a player whose socket is not an IP socket falls
        // through to the text check.
        ProxiedPlayer p = getProxy().getPlayer(x);
        if (p != null) { InetAddress a = addr(p.getSocketAddress()); if (a != null) return a.getHostAddress(); }
        return x.matches("[0-9a-fA-F:.]{3,45}") ? x : null;
    }
}
