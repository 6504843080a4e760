// Velocity API stand-in.
package com.velocitypowered.api.command;

public record CommandMeta(String alias) {
    /**
     * Ignores the plugin; Velocity's builder records it.
     */
    public CommandMeta plugin(Object plugin) { return this; }
    public CommandMeta build() { return this; }
}
