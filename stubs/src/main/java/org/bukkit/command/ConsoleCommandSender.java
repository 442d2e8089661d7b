// Stand-in for Paper's API (org.bukkit.command.ConsoleCommandSender): the server console, an operator.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
