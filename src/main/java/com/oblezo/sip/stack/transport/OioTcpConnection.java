/*
 * Carries SIP messages over one blocking TCP socket, with one reader thread per connection. A
 * connection is built either from an accepted socket, which opens its streams at once, or from a
 * TransportInfo in the OPENING state, which a sender later opens through openSocketAndStreams.
 * Once OPEN, run loops parsing messages from the input stream, answering or consuming CRLF
 * keep-alives and passing full messages to the transport manager's thread pool. Meanwhile other
 * threads write through the output stream under its lock. A read failure or parse error ends the
 * loop, closes the streams and removes the entry from the shared TCP connection table.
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
import java.net.Socket;

import org.slf4j.Logger;

/**
 * One tcp connection with one thread
 */
public class OioTcpConnection extends Connection implements Runnable {

    /**
     * The loggers are taken from TcpTransport, so this class logs under the same categories as the
     * rest of the TCP transport.
     */
    private static final Logger logSend = TcpTransport.logSend;
    private static final Logger logRecv = TcpTransport.logRecv;
    private static final Logger logConn = TcpTransport.logConn;
    private static final Logger logKeepAlive = TcpTransport.logKeepAlive;

    /**
     * The socket and both streams are null until the connection is opened, and closeStreams sets
     * them back to null.
     */
    private Socket socket;
    private OutputStream outStream;
    private InputStream inStream;

    @Override
    void write(byte[] messageByteBuffer) throws SipException, IOException {
        // Both write overloads lock the output stream, so bytes from concurrent callers, such as a
        // sender and the PONG reply from run, never interleave.
        synchronized (outStream) {
            outStream.write(messageByteBuffer, 0, messageByteBuffer.length);
            outStream.flush();
        }
    }

    /**
     * The NAT contact rewrite runs inside the same lock as the serialization. The message is
     * therefore changed and written as one step, with no other write between them.
     */
    void write(SipMessage message) throws SipException, IOException {
        synchronized (outStream) {
            if (TransportManager.natTraversalContact) {
                TransportManager.doNatTraversalContact(socket, message);
            }
            message.writeTo(outStream);
            outStream.flush();
        } // sync
        // Logging and counting happen after the lock is released, so slow log output does not hold
        // up other writers.
        if (logSend.isDebugEnabled()) {
            logSend.debug(printSendMessage(message.toString()));
        } else if (logSend.isInfoEnabled()) {
            logSend.info("Send: " + remoteHost.getHostAddress() + ":" + remotePort + message.toShortString(true));
        }
        TcpTransport.sendMessagesNumber.incrementAndGet();
    }

    /**
     * constructor for wait connection thread
     */
    OioTcpConnection(Socket socket, OioTcpListenPoint listenPoint) throws IOException {
        super(false, true, TcpTransport.idGenerator.incrementAndGet());
        // Starts the idle-expiry clock at creation. Every message or CRLF received in run resets
        // it again.
        TcpTransport.resetExpiredTime(this);

        this.socket = socket;
        // The key is built from the peer's address and port plus the accepting listen point. The
        // wait thread stores the connection in the connection table under this key.
        transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), listenPoint);
        remoteHost = socket.getInetAddress();
        remotePort = socket.getPort();
        localHost = socket.getLocalAddress();
        localPort = socket.getLocalPort();
        // The streams are opened here, so an accepted connection is already OPEN when its reader
        // thread starts.
        openStreams();
    }

    /**
     * constructor for send message
     */
    OioTcpConnection(TransportInfo transportInfo) {
        super(false, false, TcpTransport.idGenerator.incrementAndGet());
        TcpTransport.resetExpiredTime(this);
        this.transportInfo = transportInfo;
        // OPENING marks a connection that is in the table but has no socket yet. sendMessage opens
        // it under the connection's lock on first use.
        state = OPENING; // not opened yet
    }


    /**
     * Connects from the address of the current listen point to the current remote address in
     * transportInfo. Binding to port 0 lets the OS pick the local port, which is read back only
     * after connect. If the connect does not finish within TcpTransport.connectionTimeout, it
     * throws IOException, and sendMessage handles that by closing the connection.
     */
    void openSocketAndStreams() throws IOException {
        TransportHostPort hostPort = transportInfo.getCurrentAddress();
        ListenPoint listenPoint = transportInfo.getCurrentAddressListenPoint();
        remoteHost = hostPort.getAddress();
        remotePort = hostPort.getPort();
        localHost = listenPoint.getAddress();
        localPort = 0; // will be set after socket.connect()

        if (logConn.isDebugEnabled())
            logConn.debug(" Connecting... " + this.toString());

        socket = new Socket();
        socket.bind(new InetSocketAddress(localHost, 0));
        socket.connect(new InetSocketAddress(remoteHost, remotePort), TcpTransport.connectionTimeout);

        if (logConn.isDebugEnabled())
            logConn.debug(name + " Connected");
        localPort = socket.getLocalPort();

        openStreams();
    }

    private void openStreams() throws IOException {
        // Sets the read timeout that applies to every blocking read of the parse loop in run.
        socket.setSoTimeout(TcpTransport.getSoTimeout());
        this.outStream = socket.getOutputStream();
        // The buffer sits over InputStreamWrapper, so SipMessage.parse reads from the buffer
        // rather than directly from the socket.
        this.inStream = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));
        state = OPEN; // open
        // Only the side that made the connection sends CRLF pings; the accepting side answers them
        // in run.
        if ((!openAsServer) && TcpTransport.getCRLFKeepAlive()) {
            startCRLFKeepAlive(TcpTransport.getCRLFKeepAliveSendPingMs(), TcpTransport.getCRLFKeepAliveWaitPongMs());
        }
    }

    @Override
    void closeStreams() {
        // The state check makes closing idempotent, so the reader thread and a failing sender can
        // both call it. State becomes CLOSED before the socket closes, which lets run treat the
        // resulting read error as a normal close.
        if (state == CLOSED) return; // already closed
        state = CLOSED; // closed

        stopCRLFKeepAlive();

        // Each resource is closed in its own try, so a failure on one does not leave the others
        // open.
        try {
            inStream.close();
            inStream = null;
        } catch (Throwable e) {
        }
        try {
            outStream.close();
            outStream = null;
        } catch (Throwable e) {
        }
        try {
            socket.close();
            socket = null;
        } catch (Throwable e) {
        }
        socket = null;
    }

    @Override
    void closeConnection() {
        // The streams are closed before the table entry is removed. A sender that still finds this
        // entry sees CLOSED, removes it and looks up again.
        closeStreams();
        TcpTransport.connectionTable.remove(this);
    }


    @Override
    public void run() {

        if (logConn.isTraceEnabled()) logConn.trace(name + " start connection thread...");
        // Only an OPEN connection may run the loop. Both constructor paths reach OPEN through
        // openStreams before a thread is started.
        if (state != OPEN) {
            logConn.error(name + " wrong state to start connection thread: " + getStateName() + " instead OPEN");
            return;
        }

        Thread.currentThread().setName(name);

        // A double-CRLF ping arrives as two null results from parse. On the accepting side, the
        // first CRLF sets this flag and the second clears it and sends PONG. A full message in
        // between clears the flag, so the sequence CRLF, message, CRLF is counted as two half
        // pings, not one ping.
        boolean isHalfCrlfPing = false;
        while (state == OPEN) {
            SipMessage message;
            try {
                // A null result means a bare CRLF was read. The second argument passes whether
                // CRLF keep-alive is enabled.
                message = SipMessage.parse(inStream, TcpTransport.getCRLFKeepAlive());
                TcpTransport.resetExpiredTime(this);
                if (message == null) { // crlf
                    if (!TcpTransport.getCRLFKeepAlive()) {
                        logKeepAlive.warn(name + " incoming CRLF ignored");
                    } else if (openAsServer) { // call was received
                        if (isHalfCrlfPing) { // is double CRLF ping
                            try {
                                isHalfCrlfPing = false;
                                if(logKeepAlive.isDebugEnabled()) { logKeepAlive.debug(name + " incoming PING, send PONG "); }
                                write(Connection.PONG);
                            } catch (Throwable e) {
                                logKeepAlive.error(name + " send PONG exception ", e);
                                break;
                            }
                        } else { // first CRLF gets
                            if(logKeepAlive.isDebugEnabled()) { logKeepAlive.debug(name + " incoming half PING"); }
                            isHalfCrlfPing = true;
                        }
                    } else { //  call was sent, we wait for double CRLF pong
                        if(logKeepAlive.isDebugEnabled()) { logKeepAlive.debug(name + " incoming PONG"); }
                        // On the connecting side, any CRLF counts as the pong and restarts the
                        // ping timer.
                        startCRLFKeepAlive(TcpTransport.getCRLFKeepAliveSendPingMs(), TcpTransport.getCRLFKeepAliveWaitPongMs());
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
            } catch (Throwable e) {
                logRecv.error(name + " receiver exception", e);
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
                TcpTransport.receiveMessagesNumber.incrementAndGet();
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
