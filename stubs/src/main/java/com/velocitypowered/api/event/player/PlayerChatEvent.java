// Velocity API stand-in.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public record PlayerChatEvent(Player getPlayer, String getMessage) {}
