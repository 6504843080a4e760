// Velocity API stand-in.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.InboundConnection;

public record ProxyPingEvent(InboundConnection getConnection) {}
