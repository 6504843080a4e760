// Velocity API stand-in.
package com.velocitypowered.api.util;

public interface ProxyVersion { String getVersion(); }
