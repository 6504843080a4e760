// Stand-in for a Velocity proxy, which is not served here.
package standin;

import com.velocitypowered.api.command.*;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.util.ProxyVersion;
import java.io.*;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.*;
import org.slf4j.*;

public final class VelocityHost extends Host implements ProxyServer, CommandManager {
    private final Map<String, SimpleCommand> commands = new HashMap<>();

    public VelocityHost(File plugins, PrintStream out) throws Exception {
        super(plugins, out, Player.class);
        Map<String, ?> json = descriptor("velocity-plugin.json");
        Constructor<?> c = jar.loadClass("" + json.get("main")).getConstructors()[0]; // the @Inject one, given by type
        // Real Velocity builds the plugin through Guice injection, whereas here the first public
        // constructor is called with a data folder named after the plugin id for each Path
        // parameter, a logger named after the plugin for each Logger parameter, and this host for
        // any other parameter type.
        Object plugin = c.newInstance(Arrays.stream(c.getParameterTypes()).map(t -> t == Path.class ? new File(plugins, "" + json.get("id")).toPath()
                : t == Logger.class ? LoggerFactory.getLogger("" + json.get("name")) : this).toArray());
        listen(plugin, Subscribe.class);
        fire(new ProxyInitializeEvent());
    }

    public ProxyVersion getVersion() { return () -> "3.4-stand-in"; }
    public CommandManager getCommandManager() { return this; }
    public Optional<Player> getPlayer(String name) { return Optional.ofNullable((Player) players.get(name)); }

    public CommandMeta metaBuilder(String alias) { return new CommandMeta(alias); }
    public void register(CommandMeta meta, SimpleCommand command) { commands.put(meta.alias(), command); }

    protected String preLogin(String name, InetSocketAddress address) {
        String[] refusal = {null};
        fire(new PreLoginEvent() {
            public InboundConnection getConnection() { return () -> address; }
            public String getUsername() { return name; }
            public void setResult(PreLoginComponentResult result) { refusal[0] = text(result.reason()); }
        });
        return refusal[0];
    }

    protected void joined(Object player) { fire(new PostLoginEvent((Player) player)); }
    protected void left(Object player) { fire(new DisconnectEvent((Player) player)); }
    protected void chat(Object player, String text) { fire(new PlayerChatEvent((Player) player, text)); }
    protected void ping(InetSocketAddress address) { fire(new ProxyPingEvent(() -> address)); }

    /** The command exists only for a source that its hasPermission allows. */
    protected void mcsec(Object sender, String[] args, boolean complete) {
        SimpleCommand c = commands.get("mcsec");
        SimpleCommand.Invocation i = new SimpleCommand.Invocation((CommandSource) sender, args);
        if (c == null || !c.hasPermission(i)) say("Unknown command.");
        else if (complete) say(String.join(" ", c.suggest(i)));
        else c.execute(i);
    }

    protected void stop() { fire(new ProxyShutdownEvent()); }
}
