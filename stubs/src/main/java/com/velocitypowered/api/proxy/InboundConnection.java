// Velocity API stand-in.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection { InetSocketAddress getRemoteAddress(); }
