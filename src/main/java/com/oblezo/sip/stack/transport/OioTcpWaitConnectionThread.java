/*
 * Accepts TCP connections on one listen point's server socket in a loop. Each socket is wrapped in
 * an OioTcpConnection, stored in the connection table and given its own reader thread. Accept
 * timeouts just loop round to check the stop flag. pleaseStop sets the flag and closes the server
 * socket so that a blocked accept ends.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import org.slf4j.Logger;

public class OioTcpWaitConnectionThread extends Thread {
    private static final Logger logWaitConn = TcpTransport.logWaitConn;
    private static final Logger logConn = TcpTransport.logConn;

    private OioTcpListenPoint oioTcpListenPoint;

    private boolean pleaseStop;

    OioTcpWaitConnectionThread(OioTcpListenPoint oioTcpListenPoint) {
        super("OioTcpWaitConnectionThread, listen point=" + oioTcpListenPoint.localHost.getHostAddress() + ":" + oioTcpListenPoint.localPort);
        this.oioTcpListenPoint = oioTcpListenPoint;
    }

    @Override
    public void run() {
        if (logWaitConn.isDebugEnabled()) {
            logWaitConn.debug(this.getName() + " started");
        }
        while (!pleaseStop) {
            try {
                Socket socket = oioTcpListenPoint.serverSocket.accept();
                OioTcpConnection connection = new OioTcpConnection(socket, oioTcpListenPoint);
                // put, not putIfAbsent, so an accepted connection replaces any entry with the same
                // key.
                TcpTransport.connectionTable.put(connection.transportInfo, connection);
                new Thread(connection).start();
                if (logConn.isDebugEnabled()) {
                    logConn.debug("Incoming tcp connection: " + connection);
                }
            } catch (InterruptedIOException e) {
                continue;
            } catch (IOException e) {
                // Other I/O errors end the loop only after a stop was requested; otherwise
                // accepting goes on.
                if (pleaseStop) break;
            }
        }
        if (logWaitConn.isDebugEnabled()) {
            logWaitConn.debug(this.getName() + " stopped");
        }
    }

    void pleaseStop() {
        pleaseStop = true;
        try {
            // Closing the socket makes a blocked accept throw, so the loop sees the flag without
            // waiting for the timeout.
            oioTcpListenPoint.serverSocket.close();
        } catch (Throwable e) {
        }
    }
}
