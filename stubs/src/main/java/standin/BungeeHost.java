// Stand-in for a BungeeCord proxy, which is not served here; BungeeCord's API does the plugin's part.
package standin;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;

public final class BungeeHost extends Host {
    private final File plugins;
    private final PluginManager manager;

    public BungeeHost(File plugins, PrintStream out) throws IOException {
        super(plugins, out, ProxiedPlayer.class);
        this.plugins = plugins;
        ProxyServer.setInstance(make(ProxyServer.class, "BungeeCord", null));
        manager = new PluginManager(ProxyServer.getInstance());
        manager.detectPlugins(plugins);
        manager.loadPlugins();
        manager.enablePlugins();
    }

    protected Object answer(String method, Object[] a) {
        return switch (method) {
            case "getPluginManager" -> manager;
            case "getPluginsFolder" -> plugins;
            case "getLogger" -> Logger.getLogger("BungeeCord");
            case "getVersion" -> "1.21-stand-in";
            case "getPlayer" -> players.get(a[0]);
            case "getConfig" -> make(ProxyConfig.class, "config", null);
            case "getDisabledCommands" -> List.of();
            case "isLogCommands" -> false;
            case "getTranslation" -> "You do not have permission to execute this command!";
            // Any other proxy method returns null, where BungeeCord returns real objects.
            default -> null;
        };
    }

    protected String preLogin(String name, InetSocketAddress address) {
        PreLoginEvent e = manager.callEvent(new PreLoginEvent(make(PendingConnection.class, name, address), (r, error) -> { }));
        return e.isCancelled() ? text(e.getReason()) : null;
    }

    protected void joined(Object player) { manager.callEvent(new PostLoginEvent((ProxiedPlayer) player, null, (r, error) -> { })); }
    protected void left(Object player) { manager.callEvent(new PlayerDisconnectEvent((ProxiedPlayer) player)); }
    protected void chat(Object player, String text) { manager.callEvent(new ChatEvent((ProxiedPlayer) player, null, text)); }

    protected void ping(InetSocketAddress address) {
        // The ping event gets a null response, unlike BungeeCord, which passes the ServerPing it
        // will send.
        manager.callEvent(new ProxyPingEvent(make(PendingConnection.class, "ping", address), null, (r, error) -> { }));
    }

    protected void mcsec(Object sender, String[] args, boolean complete) {
        // Tab lines print nothing, while BungeeCord asks a TabExecutor command for suggestions.
        if (!complete && !manager.dispatchCommand((CommandSender) sender, ("mcsec " + String.join(" ", args)).trim())) say("Unknown command.");
    }

    protected void stop() { for (Plugin p : manager.getPlugins()) p.onDisable(); }
}
