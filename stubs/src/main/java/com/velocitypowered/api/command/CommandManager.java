// Velocity API stand-in.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta metaBuilder(String alias);
    void register(CommandMeta meta, SimpleCommand command);
}
