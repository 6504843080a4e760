// Spigot/Paper API stand-in.
package org.bukkit.event.server;

import java.net.InetAddress;

public record ServerListPingEvent(InetAddress getAddress) {}
