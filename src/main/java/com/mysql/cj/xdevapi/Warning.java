/*
 * Exposes the protocol-level warning type under this package, adding no members of its own.
 */
package com.mysql.cj.xdevapi;

public interface Warning extends com.mysql.cj.protocol.Warning {

}
