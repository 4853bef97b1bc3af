/*
 * Holds the state that every stream connection shares: the endpoint addresses, a numeric lifecycle
 * state, an expiry time read by the connection table, and the CRLF ping/pong keep-alive.
 * Subclasses supply write, closeStreams and closeConnection. The keep-alive path uses write to
 * send a ping, and closeStreams when that send fails or a pong times out. startCRLFKeepAlive puts
 * a KeepAliveCRLFJob on SipTimer, and that job later calls back into sendPing or pongTimeout. The
 * name built in the constructors starts every log line and the toString text.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;

/**
 * Base class for TCP/TLS server/client connection
 */
public abstract class Connection {

    /**
     * Lifecycle states in rising order. NioConnection.isClosed tests state >= CLOSING1, so any new
     * state must keep the closing and closed values at the top of the range.
     */
    static final int OPENING = 0;
    static final int OPEN = 1;
    static final int CLOSING1 = 2;
    static final int CLOSING2 = 3;
    static final int CLOSED = 4;
    
    /**
     * sendPing writes a double CRLF as the ping; PONG is the single CRLF used as the reply.
     */
    static final byte[] PONG = {'\r','\n'};
    static final byte[] PING = {'\r','\n','\r','\n'};
    
    
    /**
     * Picked per transport in the constructors; all keep-alive and ping logging goes here.
     */
    Logger log;
    TransportInfo transportInfo;
    boolean tls;
    boolean openAsServer;
    String name;
    
    InetAddress localHost;
    int localPort;
    InetAddress remoteHost;
    int remotePort;
    
    /**
     * Volatile because selector, pool and timer threads read it without a lock. getStateName turns
     * any value outside 0..4 into an "illegal state" text.
     */
    volatile int state;

    // told when the connection closes (set through TcpTransport/TlsTransport.setConnectionClosedCallback)
    ConnectionClosedCallback connectionClosedCallback;
    
    int getState() {
        return state;
    }
    
    String getStateName() {
        switch(state) {
        case OPENING : return "OPENING";
        case OPEN : return "OPEN";
        case CLOSING1 : return "CLOSING1";
        case CLOSING2 : return "CLOSING2";
        case CLOSED : return "CLOSED";
        default : return "illegal state:"+state;
        }
    }

    // for removing from connection table
    volatile long expireTime;

    /**
     * @return the time in seconds remaining to removing connection from
     *         connection table, never negative.
     */
    long getTimeBeforeRemove() {
        // Integer division truncates toward zero. With 2500 ms left this gives 2; with 500 ms
        // overdue, -500/1000 = 0; with 1500 ms overdue it gives -1, which the check below turns
        // into 0.
        long expire = (expireTime - System.currentTimeMillis()) / 1000;
        if (expire >= 0)
            return expire;
        else
            return 0;
    }
   
    // for TCP/TLS
    public Connection(boolean tls, boolean openAsServer, int connectionNumber) {
        this.tls = tls;
        this.openAsServer = openAsServer;
        // For example, a TLS connection accepted as server with number 5 is named TLS-s5, and
        // client TCP connection number 2 is named TCP-c2.
        name = (tls ? "TLS" : "TCP") + "-" + (openAsServer ? "s" : "c") + connectionNumber;
        log = tls ? TlsTransport.logKeepAlive : TcpTransport.logKeepAlive;
    }
    
    // for web socket
    public Connection(Transport transport, boolean openAsServer, int connectionNumber, String threadName) {
        // Only WSS counts as tls here. A WSS client connection number 3 on thread T1 is named
        // "WSS-c3 (T1)".
        tls = (transport == Transport.WSS);
        this.openAsServer = openAsServer;
        name = (tls ? "WSS" : "WS") + "-" + (openAsServer ? "s" : "c") + connectionNumber + " (" + threadName + ")";
        log = WebSocketTransport.logKeepAlive;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (remoteHost != null) {
            sb.append(" r=").append(remoteHost.getHostAddress()).append(':').append(remotePort);
        }
        if (localHost != null) {
            sb.append(" l=").append(localHost.getHostAddress()).append(':').append(localPort);
        }
        sb.append(' ').append(getStateName());
        if (state == Connection.OPEN)
            sb.append(" t=").append(getTimeBeforeRemove());
        return sb.toString();
    }
    
    /**
     * Both print methods dereference remoteHost and localHost, so both fields must be set before
     * these are called; toString, by contrast, skips null addresses.
     */
    String printReceivedMessage(String msg) {
        String c = "= connection " + name + "\r\n";
        String r = "= remote " + remoteHost.getHostAddress() + ':' + remotePort + "\r\n";
        String l = "= local  " + localHost.getHostAddress() + ':' + localPort + "\r\n";
        c = "\r\n" + "========== Received =========" + "\r\n"
                + c + r + l
                + "=============================" + "\r\n"
                + msg
                + "===============================================================" + "\r\n";
        return c;
    }
    
    String printSendMessage(String msg) {
        String c = "= connection " + name + "\r\n";
        String r = "= remote " + remoteHost.getHostAddress() + ':' + remotePort + "\r\n";
        String l = "= local  " + localHost.getHostAddress() + ':' + localPort + "\r\n";
        c = "\r\n" + "========== Send =============" + "\r\n"
                + c + r + l
                + "=============================" + "\r\n"
                + msg
                + "===============================================================" + "\r\n";
        return c;
    }
    
    //----------------- ping/pong keepAlive
    
    volatile KeepAliveCRLFJob keepAliveCRLFJob;

    /**
     * Starts ping-pong keep alive feature. First ping be send after
     * sendPingMs and if local peer not receive pong after ping and
     * waitPongMs timeout elapsed, then streams are closed.
     */
    void startCRLFKeepAlive(long sendPingMs, long waitPongMs) {
        // Zero disables keep-alive: no job is created, so a later stopCRLFKeepAlive finds nothing
        // to stop.
        if (sendPingMs == 0)
            return; // disabled
        if (log.isDebugEnabled())
            log.debug("start ping timer " + " " + name);
        // Removing any earlier job first keeps at most one keep-alive timer per connection when
        // keep-alive is restarted.
        if (keepAliveCRLFJob != null)
            SipTimer.remove(keepAliveCRLFJob);
        // The job first fires after sendPingMs, and that first run sends the ping.
        keepAliveCRLFJob = new KeepAliveCRLFJob(this, sendPingMs, waitPongMs);
        SipTimer.insert(keepAliveCRLFJob, sendPingMs);
    }

    void stopCRLFKeepAlive() {
        if (keepAliveCRLFJob == null)
            return; // disabled
        if (log.isDebugEnabled())
            log.debug("stop ping timer" + " " + name);
        SipTimer.remove(keepAliveCRLFJob);
        keepAliveCRLFJob = null;
    }

    public void sendPing() {
        if (log.isDebugEnabled())
            log.debug("send ping" + " " + name);
        try {
            write(PING);
        }
        catch(Throwable e) {
            log.error("send PING error" + " " + name, e);
            closeStreams();
        }
    }

    public void pongTimeout() {
        log.error("Pong timeout" + " " + name);
        // The job that just fired is dropped here, so a later stopCRLFKeepAlive has nothing left
        // to remove for it.
        keepAliveCRLFJob = null;
        closeStreams();
    }

    // implemented in subclasses
    abstract void write(byte[] body) throws SipException, IOException, InterruptedException;
    abstract void closeStreams();
    abstract void closeConnection();
    
}
