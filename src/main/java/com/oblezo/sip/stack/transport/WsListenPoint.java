/*
 * A WS listen point that records only its local address and port; getSocket returns null, so it
 * holds no socket object.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

public class WsListenPoint extends ListenPoint {

    @Override
    public Transport getTransport() {
        return Transport.WS;
    }

    public WsListenPoint(InetAddress inetAddress, int localPort) {
        super();
        this.localHost  = inetAddress;
        this.localPort = localPort;
    }

    @Override
    public Object getSocket() {
        return null;
    }
}
