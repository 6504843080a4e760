// Velocity API stand-in.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;
import net.kyori.adventure.text.Component;

public interface PreLoginEvent {
    record PreLoginComponentResult(Component reason) {
        public static PreLoginComponentResult denied(Component reason) { return new PreLoginComponentResult(reason); }
    }
    InboundConnection getConnection();
    String getUsername();
    void setResult(PreLoginComponentResult result);
}
