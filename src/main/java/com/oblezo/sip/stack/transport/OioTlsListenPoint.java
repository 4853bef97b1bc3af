/*
 * Binds a TLS listen point to its SSL server socket and, when TlsTransport accepts incoming
 * connections, starts the thread that accepts them.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocket;

public class OioTlsListenPoint extends ListenPoint {


    @Override
    public Transport getTransport() {
        return Transport.TLS;
    }

    @Override
    public Object getSocket() {
        return serverSocket;
    }

    SSLServerSocket serverSocket;
    /**
     * Stays null when incoming TLS connections are not accepted, because then no thread is
     * created.
     */
    OioTlsWaitConnectionThread oioTlsWaitConnectionThread;

    /**
     * construct listen point
     */
    OioTlsListenPoint(InetAddress localHost, int localPort, SSLServerSocket serverSocket) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverSocket = serverSocket;
        // The accept thread starts inside the constructor, so it is already running before the
        // constructor returns.
        if (TlsTransport.getAcceptIncomingConnection()) {
            oioTlsWaitConnectionThread = new OioTlsWaitConnectionThread(this);
            oioTlsWaitConnectionThread.start();
        }
    }

}
