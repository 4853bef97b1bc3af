/*
 * Defines a callback that receives the transport information of a connection that has closed.
 */
package com.oblezo.sip.stack.transport;

/**
 * Told when a TCP/TLS/WebSocket connection closes.
 */
public interface ConnectionClosedCallback {

    void connectionClosed(TransportInfo transportInfo);
}
