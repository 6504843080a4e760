// Spigot/Paper API stand-in.
package org.bukkit.event.player;

import java.net.InetAddress;

public interface AsyncPlayerPreLoginEvent {
    enum Result { KICK_BANNED }
    String getName();
    InetAddress getAddress();
    void disallow(Result result, String message);
}
