/*
 * Listen point for TCP or TLS on a server socket channel, with the transport chosen by the tls
 * flag. Creating one starts its NioWaitConnectionThread at once, logging to the matching
 * transport's wait-connection logger.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;

/**
 * ListenPoint for TCP/TLS connections Support wait few connection and non
 * blocking read/write.
 */
public class NioListenPoint extends ListenPoint {
    
    boolean tls;
    ServerSocketChannel serverSocketChannel;
    NioWaitConnectionThread nioWaitConnectionThread;

    @Override
    public Transport getTransport() {
        return tls ? Transport.TLS : Transport.TCP;
    }

    @Override
    public Object getSocket() {
        // Returns the channel's ServerSocket, not the channel itself.
        return serverSocketChannel.socket();
    }

    // starts NioWaitConnectionThread
    NioListenPoint(boolean tls, InetAddress localHost, int localPort, ServerSocketChannel serverSocketChannel) {
        this.tls = tls;
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverSocketChannel = serverSocketChannel;
        Logger log = (tls ? TlsTransport.logWaitConn : TcpTransport.logWaitConn);
        nioWaitConnectionThread = new NioWaitConnectionThread(log, this);
        nioWaitConnectionThread.start();
    }

} // class NioListenPoint
