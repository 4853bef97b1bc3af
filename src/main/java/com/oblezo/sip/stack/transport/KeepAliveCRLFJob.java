/*
 * Timer job behind a connection's CRLF keep-alive. Each run either sends a ping or, when a ping is
 * already waiting for its pong, reports a pong timeout to the connection.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Work as ping timer. First send ping and if pong timeout elapse then call close
 * connection.
 */
public class KeepAliveCRLFJob extends MVTimerJob {
    private Connection connection;
    private long sendPingMs;
    private long waitPongMs;
    /**
     * Set once a ping has been sent with a pong wait. Nothing in this class clears it, so the next
     * run of the same job always counts as a pong timeout.
     */
    private boolean pingWasSend;
 
    public KeepAliveCRLFJob(Connection connection, long sendPingMs, long waitPongMs) {
        super(false, true);
        this.connection = connection;
        this.sendPingMs = sendPingMs;
        this.waitPongMs = waitPongMs;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KeepAliveCRLFJob ");
        if (pingWasSend)
            sb.append(" wait pong ");
        else
            sb.append(" before send ping ");
        if (isCancelled())
            sb.append(" canceled");
        else
            sb.append(" time: " + leftoverTime());
        return sb.toString();
    }
    
    @Override
    public long process() {
        // With sendPingMs 30000 and waitPongMs 10000, the ping goes out at 30 s and pongTimeout
        // runs at 40 s, after which 0 is returned. With waitPongMs 0, pings simply repeat every
        // sendPingMs.
        if (pingWasSend) {
            // timeout waiting pong
            connection.pongTimeout();
            return 0;
        }
        else {
            connection.sendPing();
            if (waitPongMs > 0) {
                pingWasSend = true;
                return waitPongMs;
            }
            else {
                // next ping after sendPingMs
                return sendPingMs;
            }
        }
    }

} // KeepAliveCRLFJob
