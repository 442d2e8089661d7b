// Stand-in for Paper's API (org.bukkit.command.CommandException): wraps what a command's code threw.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
