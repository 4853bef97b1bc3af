/*
 * Carries SIP messages over one blocking TLS socket, with one reader thread per connection.
 * Outgoing connections start as OPENING, and a sender opens them through openSocketAndStreams,
 * which connects and handshakes on the sender's thread. Accepted sockets are stored without a
 * handshake, and run performs it on the connection's own thread when it finds the state OPENING.
 * Once OPEN, run parses messages, handles CRLF keep-alives and passes messages to the transport
 * manager's pool. Errors close the connection and remove it from the TLS connection table.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class OioTlsConnection extends Connection implements Runnable {

    private static final Logger logSend = TlsTransport.logSend;
    private static final Logger logRecv = TlsTransport.logRecv;
    private static final Logger logConn = TlsTransport.logConn;
    private static final Logger logKeepAlive = TlsTransport.logKeepAlive;

    /**
     * Null before an outgoing connection is opened and after closeStreams.
     */
    private SSLSocket socket;
    private OutputStream outStream;
    private InputStream inStream;

    /**
     * Returns null before an outgoing connection is opened and after it is closed.
     */
    SSLSocket getSocket() {
        return socket;
    }

    @Override
    void write(byte[] messageByteBuffer) throws SipException, IOException {
        // Locking the output stream keeps concurrent writers, such as a sender and the PONG reply
        // from run, from interleaving bytes.
        synchronized (outStream) {
            outStream.write(messageByteBuffer, 0, messageByteBuffer.length);
            outStream.flush();
        }
    }

    void write(SipMessage message) throws SipException, IOException {
        // The NAT contact rewrite runs inside the lock, so the message is changed and written with
        // no other write between them.
        synchronized (outStream) {
            if (TransportManager.natTraversalContact) {
                TransportManager.doNatTraversalContact(socket, message);
            }
            message.writeTo(outStream);
            outStream.flush();
        } // sync
        // Logging and counting happen after the lock is released, so other writers are not held
        // up.
        if (logSend.isDebugEnabled()) {
            logSend.debug(printSendMessage(message.toString()));
        } else if (logSend.isInfoEnabled()) {
            logSend.info("Send: " + remoteHost.getHostAddress() + ":" + remotePort + message.toShortString(true));
        }
        TlsTransport.sendMessagesNumber.incrementAndGet();
    }


    /**
     * constructor for send message
     */
    OioTlsConnection(TransportInfo transportInfo) {
        super(true, false, TlsTransport.idGenerator.incrementAndGet());
        TlsTransport.resetExpiredTime(this);
        this.transportInfo = transportInfo;
        // OPENING marks a connection that is in the table but has no socket yet. sendMessage opens
        // it under the connection's lock.
        state = OPENING; // not opened yet
    }

    /**
     * constructor for wait connection thread
     */
    OioTlsConnection(SSLSocket socket, OioTlsListenPoint listenPoint) throws IOException {
        // Stores the accepted socket and its addresses but does not call openStreams. The TLS
        // handshake is therefore left to run, on the connection's own thread.
        super(true, true, TlsTransport.idGenerator.incrementAndGet());
        TlsTransport.resetExpiredTime(this);
        this.socket = socket;
        transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), listenPoint);
        remoteHost = socket.getInetAddress();
        remotePort = socket.getPort();
        localHost = socket.getLocalAddress();
        localPort = socket.getLocalPort();
    }


    void openSocketAndStreams() throws IOException, SipException {
        TransportHostPort hostPort = transportInfo.getCurrentAddress();
        ListenPoint listenPoint = transportInfo.getCurrentAddressListenPoint();
        remoteHost = hostPort.getAddress();
        remotePort = hostPort.getPort();
        localHost = listenPoint.getAddress();
        localPort = 0; // will be set after socket.connect()

        if (logConn.isDebugEnabled()) {
            logConn.debug(" Connecting... " + this.toString());
        }

        // The factory returns an unconnected socket, so endpoint identification, the local bind
        // and the socket modes can all be set before connect.
        socket = (SSLSocket) TlsTransport.getClientSSLSocketFactory().createSocket();
        // the server certificate must be issued to the host that remoteHost was looked up by
        SSLParameters sslParameters = socket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(sslParameters);
        // localPort is 0 here, so the OS picks the local port; it is read back after connect.
        socket.bind(new InetSocketAddress(localHost, localPort));
        TlsTransport.setSocketModes.setSocketModes(socket);
        // If the connect does not finish within TlsTransport.connectionTimeout, it throws
        // IOException, and the caller closes the connection.
        socket.connect(new InetSocketAddress(remoteHost, remotePort), TlsTransport.connectionTimeout);

        if (logConn.isDebugEnabled())
            logConn.debug(name + " Connected");
        localPort = socket.getLocalPort();

        openStreams();
    }


    private void openStreams() throws IOException {
        // The handshake runs under its own timeout, which the normal read timeout then replaces. A
        // failed or timed-out handshake throws before state becomes OPEN, so the streams stay
        // null.
        socket.setSoTimeout(TlsTransport.getHandshakeSoTimeout());
        socket.startHandshake();
        socket.setSoTimeout(TlsTransport.getSoTimeout());
        logConn.debug(name + " Handshake complete");
        this.outStream = socket.getOutputStream();
        this.inStream = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));
        state = OPEN; // open
        // Only the connecting side sends CRLF pings; the accepting side answers them in run.
        if ((!openAsServer) && TlsTransport.getCRLFKeepAlive()) {
            startCRLFKeepAlive(TlsTransport.getCRLFKeepAliveSendPingMs(), TlsTransport.getCRLFKeepAliveWaitPongMs());
        }
    }


    @Override
    void closeStreams() {
        // The state check makes closing idempotent. The null checks cover a connection whose
        // handshake failed before its streams were set.
        if (state == CLOSED) return; // already closed
        stopCRLFKeepAlive();
        state = CLOSED; // closed
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
        } catch (Throwable e) {
        }
        try {
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
        } catch (Throwable e) {
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable e) {
        }
        socket = null;
    }


    @Override
    void closeConnection() {
        // Removing the entry after closing makes a sender that still finds it see CLOSED, drop it
        // and look up again.
        closeStreams();
        TlsTransport.connectionTable.remove(this);
    }


    @Override
    public void run() {

        // An accepted connection that is still OPENING handshakes here. On failure the error is
        // only logged; state stays short of OPEN, and the check below closes the connection.
        if (state == OPENING) {
            if (logConn.isDebugEnabled()) {
                logConn.debug(name + " started. opening streams...");
            }
            try {
                openStreams();
            } catch (IOException e) {
                logConn.error(name + " open streams exception:", e);
            }
        } else {
            if (logConn.isDebugEnabled()) {
                logConn.debug(name + " started. streams are already open.");
            }
        }

        // A connection that never reached OPEN is closed and removed here. It returns before the
        // closed callback, so the callback is not called for it.
        if (state != OPEN) {
            logConn.error(name + " wrong state to start connection thread: " + getStateName() + " instead OPEN");
            closeConnection();
            return;
        }

        Thread.currentThread().setName(name);

        // A double-CRLF ping arrives as two null results from parse. On the accepting side, the
        // first sets this flag and the second clears it and sends PONG. A full message in between
        // clears the flag.
        boolean isHalfCrlfPing = false;
        while (state == OPEN) {
            SipMessage message;
            try {
                // A null result means a bare CRLF was read.
                message = SipMessage.parse(inStream, false);
                TlsTransport.resetExpiredTime(this);
                if (message == null) { // crlf
                    if (!TcpTransport.getCRLFKeepAlive()) {
                        logKeepAlive.warn(name + " incoming CRLF ignored");
                    } else if (openAsServer) { // call was received
                        if (isHalfCrlfPing) { // is double CRLF ping
                            try {
                                isHalfCrlfPing = false;
                                if (logKeepAlive.isDebugEnabled()) {
                                    logKeepAlive.debug(name + " incoming PING, send PONG ");
                                }
                                write(Connection.PONG);
                            } catch (Throwable e) {
                                logKeepAlive.error(name + " error sending PONG ", e);
                                break;
                            }
                        } else { // first CRLF gets
                            if (logKeepAlive.isDebugEnabled()) {
                                logKeepAlive.debug(name + " incoming HALF PING");
                            }
                            isHalfCrlfPing = true;
                        }
                    } else { //  call was sent, we wait for double CRLF pong
                        if (logKeepAlive.isDebugEnabled()) {
                            logKeepAlive.debug(name + " incoming PONG");
                        }
                        // On the connecting side, any CRLF counts as the pong and restarts the
                        // ping timer.
                        startCRLFKeepAlive(TlsTransport.getCRLFKeepAliveSendPingMs(), TlsTransport.getCRLFKeepAliveWaitPongMs());
                    }
                } else {
                    // The message is locked before it leaves this thread for the thread pool.
                    message.lock();

                    //check rport for request
                    if (message.isRequest())
                        TransportManager.checkViaReceived((SipRequest) message, transportInfo);
                }
            } catch (SipException e) {
                logRecv.error(name + " parsing error: ", e);
                break;
            } catch (IOException e) {
                // A CLOSED state, or EOF between messages, is the normal end of the connection and
                // is logged only at debug level. Any other I/O error is logged as an error. Either
                // way the loop ends.
                if (state == CLOSED || "EOF (before new message)".equals(e.getMessage())) {
                    if (logRecv.isDebugEnabled()) {
                        logRecv.debug(name + " input stream is closed", e);
                    }
                    break;
                }
                logRecv.error(name + " receiver I/O exception", e);
                break;
            }
            if (message != null) {
                // a full message restarts the CRLF ping detection
                isHalfCrlfPing = false;
                if (logRecv.isDebugEnabled()) {
                    logRecv.debug(printReceivedMessage(message.toString()));
                } else if (logRecv.isInfoEnabled()) {
                    logRecv.info("Received " + transportInfo + " message:" + message.toShortString(true));
                }
                TlsTransport.receiveMessagesNumber.incrementAndGet();
                TransportManager.threadPoolIncomingMessage(message, transportInfo);
            }
        }

        // However the loop ended, the connection is closed and removed before the callback is
        // told, with its transportInfo.
        closeConnection();

        if (connectionClosedCallback != null) {
            connectionClosedCallback.connectionClosed(transportInfo);
        }

    }
}
