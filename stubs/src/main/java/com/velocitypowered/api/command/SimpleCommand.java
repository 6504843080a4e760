// Velocity API stand-in.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    record Invocation(CommandSource source, String[] arguments) { }
    void execute(Invocation invocation);
    List<String> suggest(Invocation invocation);
    boolean hasPermission(Invocation invocation);
}
