/*
 * Static entry points for blocking TCP: adding and removing listen points, and sending one message
 * over a pooled connection. Listen-point changes are serialized by the class lock. sendMessage
 * looks up the shared connection table by TransportInfo. When the flags allow, it creates a
 * connection and opens it on the first send. It then writes the message. Send failures are
 * reported through TransportManager.transportError; only an unusable address throws.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;

public class OioTcpTransport {

    private static Logger logSend = TcpTransport.logSend;
    private static Logger logConn = TcpTransport.logConn;

    /**
     * Returns false, and binds nothing, when a listen point already exists for that address and
     * port.
     */
    public static synchronized boolean addListenPoint(InetAddress localHost, int localPort) throws SipException {
        if (TcpTransport.listenPoints.getListenPoint(localHost, localPort) != null) {
            return false;
        }
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(localPort, TcpTransport.backlog, localHost);
            // The server socket timeout makes accept throw periodically. The wait thread treats
            // that as an InterruptedIOException and loops to check its stop flag.
            serverSocket.setSoTimeout(TcpTransport.soTimeout);
        } catch (IOException e) {
            throw new SipException("Can't open tcp server socket, address=" + localHost + ":" + localPort, e);
        }
        OioTcpListenPoint listenPoint = new OioTcpListenPoint(localHost, localPort, serverSocket);
        // The lookup above found no entry under the class lock, so a refusal here is treated as an
        // internal error.
        if (!TcpTransport.listenPoints.addListenPoint(listenPoint)) {
            throw new SipException("developing error: can't add listen point");
        }
        return true;
    }

    /**
     * Returns false when no listen point was registered. Otherwise the listen point is removed
     * from the table and closed, then the accept thread is told to stop and joined. After this
     * returns, nothing more is accepted on that port. An interrupt during the join is ignored.
     */
    public static synchronized boolean removeListenPoint(InetAddress localHost, int localPort) throws SipException {
        OioTcpListenPoint listenPoint = (OioTcpListenPoint) TcpTransport.listenPoints.removeListenPoint(localHost, localPort);
        if (listenPoint == null) {
            return false;
        }
        listenPoint.close();
        if (listenPoint.oioTcpWaitConnectionThread != null) {
            listenPoint.oioTcpWaitConnectionThread.pleaseStop();
            try {
                listenPoint.oioTcpWaitConnectionThread.join();
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    static void sendMessage(SipMessage message, TransportInfo transportInfo, int flags) throws SipException {
        // checkCurrentAddress returns null when the address is usable over TCP, otherwise an error
        // text. That case is thrown, not reported through the flags.
        String errText = transportInfo.checkCurrentAddress(Transport.TCP);
        if (errText != null) {
            logSend.error("sendMessage " + errText);
            throw new SipException(errText);
        }
        // The outer loop repeats the lookup each time the connection found is CLOSED. That entry
        // is removed, and the next pass may create a fresh connection.
        while (true) {
            OioTcpConnection connection = (OioTcpConnection) TcpTransport.connectionTable.get(transportInfo);
            if (connection == null && (TransportManager.isCreateFlag(flags))) {
                // put connection to connection table before connecting (to prevent connect sync)
                TransportInfo key = (TransportInfo) transportInfo.clone();
                OioTcpConnection connectionNew = new OioTcpConnection(key);
                // putIfAbsent lets racing senders agree on one connection. The loser drops its new
                // object, uses the winner's and logs a warning.
                connection = (OioTcpConnection) TcpTransport.connectionTable.putIfAbsent(key, connectionNew);
                if (connection != null) {
                    if(logConn.isWarnEnabled()) {logConn.warn("Duplicated connection not added:" + connectionNew + " used :" + connection);}
                }
                else {
                    connection = connectionNew;
                }
            }
            // Null here means no connection exists and the create flag is not set. The loop ends
            // and a transport error is reported.
            if (connection == null) {
                break;
            }
            TcpTransport.resetExpiredTime(connection);

            // The inner loop re-reads the state until the connection is OPEN, or was just opened
            // by this thread, and then writes exactly once. A CLOSED state sends control back to
            // the outer loop.
            while (true) {
                int state = connection.getState();
                if (state == Connection.CLOSED) { // closed
                    break;
                }
                switch (state) {
                    case Connection.OPENING: // not opened yet
                        // Locking the connection means only one sender calls openSocketAndStreams;
                        // the others wait and then find OPEN. If the connect fails, the connection
                        // is closed and removed, the error is reported and the message is not
                        // sent.
                        synchronized (connection) {
                            // another thread may have opened it meanwhile
                            if (connection.getState() != Connection.OPENING) {
                                continue;
                            }
                            try {
                                connection.openSocketAndStreams();
                            } catch (IOException e) {
                                String errTxt = "Can't establish connection: " + connection;
                                connection.closeConnection();
                                logConn.error(errTxt, e);
                                TransportManager.transportError(flags, transportInfo, e);
                                return;
                            }
                            // The sender that opened the socket also starts the reader thread.
                            new Thread(connection).start();
                        }
                        break;
                    case Connection.OPEN: // open
                        if(logConn.isTraceEnabled()) {logConn.trace("sendMessage - found OPEN connection: " + connection);}
                        break;
                    // Any other state is re-read at once without sleeping.
                    default: // in transition, check the state again
                        continue;
                } // switch (state)
                try {
                    // A write failure closes and removes the connection, so the next send builds a
                    // new one. The error is reported through the flags and the send is not
                    // retried.
                    connection.write(message);
                } catch (Throwable e) {
                    String errTxt = "sendMessage() transport error, send: " + transportInfo + " message:" + message.toShortString(true);
                    connection.closeConnection();
                    logSend.error(errTxt, e);
                    TransportManager.transportError(flags, transportInfo, e);
                }
                return;
            }
            if(logConn.isDebugEnabled()) {logConn.debug("sendMessage - found CLOSED connection: " + connection + " search again...");}
            TcpTransport.connectionTable.remove(connection);
        }
        if(logConn.isWarnEnabled()) {logConn.warn("sendMessage - connection no exists (no create flag): " + transportInfo);}
        TransportManager.transportError(flags, transportInfo, new RuntimeException("Non exist tcp connection"));
    }
}
