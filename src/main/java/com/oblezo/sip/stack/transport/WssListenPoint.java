/*
 * A WSS listen point that records only its local address and port and has no socket, since
 * getSocket returns null.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

public class WssListenPoint extends ListenPoint {

    @Override
    public Transport getTransport() {
        return Transport.WSS;
    }
    /**
     * These static counters belong to this class alone and are separate from the same-named
     * counters in WebSocketTransport.
     */
    final static AtomicLong sendMessagesNumber = new AtomicLong();
    final static AtomicLong receiveMessagesNumber = new AtomicLong();


    public WssListenPoint(InetAddress inetAddress, int localPort) {
        super();
        this.localHost  = inetAddress;
        this.localPort = localPort;
    }

    @Override
    public Object getSocket() {
        return null;
    }

}
