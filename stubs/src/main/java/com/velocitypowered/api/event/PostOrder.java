// Velocity API stand-in.
package com.velocitypowered.api.event;

public enum PostOrder { FIRST, NORMAL }
