/*
 * Declares a socket factory contract in three steps: connect with host, port and properties, then
 * hooks called before and after the handshake, each returning a Socket.
 */
package com.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

@Deprecated
public interface SocketFactory {

    Socket afterHandshake() throws SocketException, IOException;

    Socket beforeHandshake() throws SocketException, IOException;

    Socket connect(String hostname, int portNumber, Properties props) throws SocketException, IOException;

}
