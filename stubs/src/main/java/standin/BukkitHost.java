// Stand-in for a Spigot/Paper server, which is not served here.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.stream.IntStream;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.*;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class BukkitHost extends Host implements Server {
    private final JavaPlugin plugin;
    private final Command command;

    public BukkitHost(File plugins, PrintStream out) throws Exception {
        super(plugins, out, Player.class);
        Map<String, Map<?, ?>> yml = descriptor("plugin.yml");
        command = yml.get("commands") != null && yml.get("commands").containsKey("mcsec") ? new Command() { } : null;
        Bukkit.setServer(this);
        plugin = (JavaPlugin) jar.loadClass("" + yml.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(plugins, "" + yml.get("name")));
        plugin.onEnable();
    }

    public String getBukkitVersion() { return "1.21-stand-in"; }
    /**
     * Runs the task at once on the caller's thread; Bukkit runs it on the main thread at the next
     * tick.
     */
    public BukkitScheduler getScheduler() { return (plugin, task) -> task.run(); }
    public Player getPlayerExact(String name) { return (Player) players.get(name); }
    public PluginManager getPluginManager() { return (listener, plugin) -> listen(listener, EventHandler.class); }

    protected String preLogin(String name, InetSocketAddress address) {
        String[] kick = {null};
        fire(new AsyncPlayerPreLoginEvent() {
            public String getName() { return name; }
            public InetAddress getAddress() { return address.getAddress(); }
            // The result is ignored and only the message is kept.
            public void disallow(Result result, String message) { kick[0] = message; }
        });
        return kick[0];
    }

    protected void joined(Object player) { fire(new PlayerJoinEvent((Player) player)); }
    protected void left(Object player) { fire(new PlayerQuitEvent((Player) player)); }
    protected void chat(Object player, String text) { fire(new AsyncPlayerChatEvent((Player) player, text)); }
    protected void ping(InetSocketAddress address) { fire(new ServerListPingEvent(address.getAddress())); }

    protected void book(Object player, int pages, int chars) {
        List<String> text = IntStream.range(0, pages).mapToObj(i -> "x".repeat(chars / pages + (i < chars % pages ? 1 : 0))).toList();
        boolean[] cancelled = {false};
        fire(new PlayerEditBookEvent() {
            public Player getPlayer() { return (Player) player; }
            public BookMeta getNewBookMeta() { return () -> text; }
            public void setCancelled(boolean cancel) { cancelled[0] = cancel; }
        });
        say("book edit " + (cancelled[0] ? "cancelled" : "done"));
    }

    protected void mcsec(Object sender, String[] args, boolean complete) {
        if (command == null) say("Unknown command.");
        else if (complete) say(String.join(" ", Objects.requireNonNullElse(plugin.onTabComplete((CommandSender) sender, command, "mcsec", args), List.of())));
        else plugin.onCommand((CommandSender) sender, command, "mcsec", args);
    }

    protected void stop() { plugin.onDisable(); }
}
