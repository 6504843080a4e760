// Base of the stand-in hosts: each line of input is what a player or the owner does.
package standin;

import java.io.*;
import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import static net.bytebuddy.matcher.ElementMatchers.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import org.yaml.snakeyaml.Yaml;

public abstract class Host {
    private final PrintStream out;
    private final Class<?> playerType;
    private Object listener;
    private Class<? extends Annotation> handlerKind;
    protected final Map<String, Object> players = new HashMap<>();
    protected final URLClassLoader jar;

    protected Host(File plugins, PrintStream out, Class<?> playerType) throws IOException {
        this.out = out;
        this.playerType = playerType;
        jar = new URLClassLoader(new URL[]{new File(plugins, "mcsec.jar").toURI().toURL()}, Host.class.getClassLoader());
    }

    protected abstract String preLogin(String name, InetSocketAddress address);
    protected abstract void joined(Object player);
    protected abstract void left(Object player);
    protected abstract void chat(Object player, String text);
    protected abstract void ping(InetSocketAddress address);
    protected void book(Object player, int pages, int chars) { }
    /** Runs /mcsec, or with complete lists its completions. */
    protected abstract void mcsec(Object sender, String[] args, boolean complete);
    protected abstract void stop();

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.split(" ", line.startsWith("tab ") ? -1 : 0);
            try {
                switch (w[0]) {
                    case "login" -> login(w[1], new InetSocketAddress(w[2], 25565));
                    case "quit" -> quit(w[1]);
                    case "chat" -> chat(player(w[1]), line.substring(w[1].length() + 6));
                    case "ping" -> ping(new InetSocketAddress(w[1], 25565));
                    case "book" -> book(player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    // The console is made as the host's player type, though real consoles are not
                    // players.
                    case "mcsec", "tab" -> mcsec(make(playerType, "CONSOLE", null), Arrays.copyOfRange(w, 1, w.length), w[0].equals("tab"));
                    case "as" -> mcsec(player(w[1]), Arrays.copyOfRange(w, 3, w.length), false);
                    default -> say("?");
                }
            } catch (RuntimeException e) {
                say("error: " + e);
            }
        }
        stop();
    }

    public static void main(String[] args) throws Exception {
        ((Host) Class.forName(args[0]).getConstructor(File.class, PrintStream.class).newInstance(new File(args[1]), System.out))
                .run(new BufferedReader(new InputStreamReader(System.in)));
    }

    private void login(String name, InetSocketAddress address) {
        String refused = preLogin(name, address);
        if (refused != null) say(name + " refused: " + refused);
        else {
            players.put(name, make(playerType, name, address));
            joined(player(name));
            say(name + " joined");
        }
    }

    private void quit(String name) {
        left(player(name));
        players.remove(name);
        say(name + " left");
    }

    private Object player(String name) { return Objects.requireNonNull(players.get(name), name + " is not online"); }

    /** A player (the console is "CONSOLE", the only one with permissions) or another object of the host's API. */
    protected <T> T make(Class<T> type, String name, InetSocketAddress address) {
        InvocationHandler h = (self, m, a) -> switch (m.getName()) {
            case "getName" -> name;
            // Hashes the bare name; offline-mode servers hash "OfflinePlayer:" plus the name.
            case "getUniqueId" -> UUID.nameUUIDFromBytes(name.getBytes());
            case "getAddress", "getSocketAddress", "getRemoteAddress" -> address;
            // Only the console has permissions, and all of them; real servers grant them by
            // operator status and permission setup.
            case "hasPermission" -> name.equals("CONSOLE");
            case "sendMessage" -> say(text(a[0]));
            case "kickPlayer" -> {
                say(name + " kicked: " + a[0]);
                quit(name);
                yield null;
            }
            default -> answer(m.getName(), a);
        };
        try {
            return new ByteBuddy().subclass(type).method(not(isDeclaredBy(Object.class)))
                    .intercept(InvocationHandlerAdapter.of(h)).make().load(type.getClassLoader()).getLoaded().getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Object answer(String method, Object[] args) { return null; }

    protected Object say(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
        return null;
    }

    protected static String text(Object m) {
        return m instanceof BaseComponent c ? c.toLegacyText() : m instanceof Component c ? PlainTextComponentSerializer.plainText().serialize(c) : (String) m;
    }

    /** YAML reads JSON too. */
    protected Map<String, Map<?, ?>> descriptor(String name) throws IOException { return new Yaml().load(jar.findResource(name).openStream()); }

    protected void listen(Object listener, Class<? extends Annotation> handlerKind) {
        // Keeps only the latest listener and handler kind; real servers keep every registration.
        this.listener = listener;
        this.handlerKind = handlerKind;
    }

    protected void fire(Object event) {
        // Handlers run in reflection order, ignoring priority and ignoreCancelled, which Bukkit
        // honours.
        for (Method m : listener.getClass().getMethods()) if (m.isAnnotationPresent(handlerKind) && m.getParameterTypes()[0].isInstance(event)) try {
            m.invoke(listener, event);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
