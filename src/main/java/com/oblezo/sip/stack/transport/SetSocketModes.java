/*
 * Defines the callback through which the application configures each SSLSocket the transport
 * opens.
 */
package com.oblezo.sip.stack.transport;

import javax.net.ssl.SSLSocket;

/**
 * Hook through which the application sets the modes (protocols, cipher suites, ...) of each TLS
 * socket the transport opens.
 */
public interface SetSocketModes {

    void setSocketModes(SSLSocket s);
}
