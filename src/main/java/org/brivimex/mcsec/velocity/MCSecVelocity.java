/*
 * Adapts an MCSecCore to a Velocity proxy: connection, ping, chat, join and quit events are handed
 * to the core, and an admin command exposes its status, reload, check and report features. onInit
 * builds the core with a Platform backed by the proxy logger and data directory, starts it, and
 * only then registers /mcsec. onShutdown stops it. The login, join, quit, ping and chat handlers
 * use core directly, so they rely on onInit having set it. The inner Cmd class parses subcommands
 * and turns an online player name or an IP literal into an address string before calling the core.
 */
package org.brivimex.mcsec.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.brivimex.mcsec.core.MCSecCore;
import org.slf4j.Logger;

/** MCSec on a Velocity proxy. {@code /mcsec} requires the {@code mcsec.admin} permission. */
public final class MCSecVelocity {
    private final ProxyServer proxy;
    private final Logger log;
    private final Path dir;
    /**
     * Assigned in onInit and null before that; onShutdown checks for null so it does not fail when
     * initialization never ran.
     */
    private MCSecCore core;

    @Inject
    public MCSecVelocity(ProxyServer proxy, Logger log, @DataDirectory Path dir) {
        this.proxy = proxy;
        this.log = log;
        this.dir = dir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        // Routes the core's info and warn messages to the proxy's SLF4J logger and gives it the
        // plugin data directory as a File; the platform name carries the running proxy version.
        core = new MCSecCore(new MCSecCore.Platform() {
            public void info(String m) { log.info(m); }
            public void warn(String m) { log.warn(m); }
            public File dataFolder() { return dir.toFile(); }
            public String platformName() { return "Velocity " + proxy.getVersion().getVersion(); }
        });
        // Starting before registration means /mcsec becomes available only after start has
        // returned.
        core.start();
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder("mcsec").plugin(this).build(), new Cmd());
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent e) {
        if (core != null) core.stop();
    }

    /**
     * FIRST order runs this check ahead of listeners with later ordering. A non-null string from
     * onLogin becomes the denial message, and null lets the login go on.
     */
    @Subscribe(order = PostOrder.FIRST)
    public void onPreLogin(PreLoginEvent e) {
        String kick = core.onLogin(e.getConnection().getRemoteAddress().getAddress(), e.getUsername());
        if (kick != null) {
            e.setResult(PreLoginEvent.PreLoginComponentResult.denied(Component.text(kick)));
        }
    }

    @Subscribe
    public void onJoin(PostLoginEvent e) {
        core.onJoined(e.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onQuit(DisconnectEvent e) {
        core.onQuit(e.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onPing(ProxyPingEvent e) {
        core.onPing(e.getConnection().getRemoteAddress().getAddress());
    }

    @Subscribe
    public void onChat(PlayerChatEvent e) {
        Player player = e.getPlayer();
        core.onChat(player.getUniqueId(), player.getRemoteAddress().getAddress(), e.getMessage());
    }

    private final class Cmd implements SimpleCommand {
        private void say(CommandSource s, String msg) {
            s.sendMessage(Component.text("[MCSec] ", NamedTextColor.GOLD)
                    .append(Component.text(msg, NamedTextColor.WHITE)));
        }

        public boolean hasPermission(Invocation inv) {
            return inv.source().hasPermission("mcsec.admin");
        }

        public List<String> suggest(Invocation inv) {
            String[] args = inv.arguments();
            // With zero or one argument the subcommand is being typed; three arguments after
            // "report" means the category is being typed.
            if (args.length <= 1) return List.of("status", "reload", "check", "report");
            if (args.length == 3 && args[0].equalsIgnoreCase("report")) return MCSecCore.CATEGORIES;
            return List.of();
        }

        public void execute(Invocation inv) {
            CommandSource s = inv.source();
            String[] a = inv.arguments();
            // A bare /mcsec behaves like /mcsec status.
            if (a.length == 0 || a[0].equalsIgnoreCase("status")) {
                for (String line : core.status()) say(s, line);
            } else if (a[0].equalsIgnoreCase("reload")) {
                core.reload();
                say(s, "Reloaded.");
            } else if (a[0].equalsIgnoreCase("check") && a.length >= 2) {
                String ip = resolve(a[1]);
                if (ip == null) { say(s, "Not an online player or an IP address."); return; }
                // The core calls back with a result, which is sent to the same sender prefixed
                // with the resolved IP.
                core.check(ip, result -> say(s, ip + ": " + result));
            } else if (a[0].equalsIgnoreCase("report") && a.length >= 3) {
                String ip = resolve(a[1]);
                // contains is case-sensitive, so the category must match an entry of CATEGORIES
                // exactly.
                if (ip == null || !MCSecCore.CATEGORIES.contains(a[2])) {
                    say(s, "Usage: /mcsec report <player|ip> <category> [evidence]. Categories: "
                            + String.join(", ", MCSecCore.CATEGORIES));
                    return;
                }
                String evidence = a.length > 3
                        ? String.join(" ", Arrays.copyOfRange(a, 3, a.length)) : "reported by staff";
                try {
                    // Any exception from parsing the address or from the report call ends up as
                    // "Bad address."
                    boolean sent = core.report(InetAddress.getByName(ip), a[2], evidence);
                    say(s, sent ? "Report queued." : "Not sent (reported recently, private address or reporting is off).");
                } catch (Exception ex) {
                    say(s, "Bad address.");
                }
            } else {
                say(s, "/mcsec status | reload | check <player|ip> | report <player|ip> <category> [evidence]");
            }
        }

        private String resolve(String name) {
            Optional<Player> p = proxy.getPlayer(name);
            if (p.isPresent()) return p.get().getRemoteAddress().getAddress().getHostAddress();
            return name.matches("[0-9a-fA-F:.]{3,45}") ? name : null;
        }
    }
}
