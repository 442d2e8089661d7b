// Stand-in host: the hook other stand-ins (LuckPerms, Discord) use to join the stand-in server's start-up.
package io.syrefen.synclink.stubs.server;

/**
 * Found with {@link java.util.ServiceLoader}: list the implementing class in
 * {@code META-INF/services/io.syrefen.synclink.stubs.server.StubExtension}. {@link #start} runs on the main
 * thread before any plug-in jar is loaded, so it can {@link StubServer#registerBuiltin register built-in
 * plug-ins}, {@link StubServer#registerConsoleWord add console words} and {@link StubServer#addStopHook
 * stop hooks}, and read flags with {@link StubServer#hasFlag}.
 */
public interface StubExtension {

    void start(StubServer server);
}
