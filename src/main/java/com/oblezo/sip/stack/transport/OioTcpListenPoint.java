/*
 * Binds a TCP listen point to its server socket and, when TcpTransport accepts incoming
 * connections, starts the thread that accepts them.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.net.ServerSocket;

public class OioTcpListenPoint extends ListenPoint {

    ServerSocket serverSocket;
    /**
     * Stays null when incoming connections are not accepted; removeListenPoint checks for that.
     */
    OioTcpWaitConnectionThread oioTcpWaitConnectionThread;

    @Override
    public Transport getTransport() {
        return Transport.TCP;
    }

    @Override
    public Object getSocket() {
        return serverSocket;
    }

    /**
     * construct listen point
     */
    OioTcpListenPoint(InetAddress localHost, int localPort, ServerSocket serverSocket) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverSocket = serverSocket;
        // The accept thread starts inside the constructor, so it is already running when
        // OioTcpTransport registers the listen point.
        if (TcpTransport.getAcceptIncomingConnection()) {
            oioTcpWaitConnectionThread = new OioTcpWaitConnectionThread(this);
            oioTcpWaitConnectionThread.start();
        }
    }

}
