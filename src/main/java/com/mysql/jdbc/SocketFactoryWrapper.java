/*
 * Lets a factory written for the older com.mysql.jdbc SocketFactory contract serve where the
 * protocol SocketFactory is expected. Connecting goes to the wrapped factory with the property set
 * flattened to Properties. The handshake hooks are forwarded to it, while the TLS handshake keeps
 * the inherited standard behaviour.
 */
package com.mysql.jdbc;

import com.mysql.cj.conf.PropertySet;
import com.mysql.cj.log.Log;
import com.mysql.cj.protocol.ServerSession;
import com.mysql.cj.protocol.SocketConnection;
import com.mysql.cj.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory implements com.mysql.cj.protocol.SocketFactory {

    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public <T extends Closeable> T connect(String host, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
        // The socket from the wrapped factory is stored in the inherited rawSocket field as well
        // as returned.
        this.rawSocket = this.socketFactory.connect(host, portNumber, pset.exposeAsProperties());
        // Unchecked cast: the caller's T must be Socket or one of its supertypes, otherwise a
        // ClassCastException occurs where the result is used.
        return (T) this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        // The Socket returned by the wrapped hook is discarded, and the same holds for
        // afterHandshake.
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}
