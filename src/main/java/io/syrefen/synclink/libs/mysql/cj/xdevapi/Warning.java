package io.syrefen.synclink.libs.mysql.cj.xdevapi;

/**
 * Marker type so this package exposes its own Warning while keeping the protocol contract.
 */
public interface Warning extends io.syrefen.synclink.libs.mysql.cj.protocol.Warning {

}
