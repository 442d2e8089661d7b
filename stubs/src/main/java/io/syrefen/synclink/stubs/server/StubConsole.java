// Stand-in for Paper's console sender (org.bukkit.command.ConsoleCommandSender): an operator whose messages are log lines.
package io.syrefen.synclink.stubs.server;

import org.bukkit.command.ConsoleCommandSender;

final class StubConsole extends StubSender implements ConsoleCommandSender {

    StubConsole(StubServer server) {
        super(server, "CONSOLE", true);
    }

    @Override
    protected void receive(String plainText) {
        server.consoleReceived(plainText);
    }
}
