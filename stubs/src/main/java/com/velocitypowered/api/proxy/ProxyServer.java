// Velocity API stand-in.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.util.ProxyVersion;
import java.util.Optional;

public interface ProxyServer {
    ProxyVersion getVersion();
    CommandManager getCommandManager();
    Optional<Player> getPlayer(String username);
}
