/*
 * Represents a UDP listen point whose one DatagramSocket both sends and receives. Construction
 * starts a receiver thread at once. pauseReceiver and continueReceiver must alternate: pause stops
 * the current thread, and continue starts a fresh one on the same socket.
 */
package com.oblezo.sip.stack.transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP listen point: one socket used both to receive (by its own UdpReceiverThread) and to send.
 */
public class UdpListenPoint extends ListenPoint {

    /**
     * Kept open across pause and continue; only the receiver thread is replaced.
     */
    DatagramSocket inOutSocket;
    /**
     * Points to the current receiver; it is replaced on every continueReceiver call.
     */
    UdpReceiverThread receiverThread;

    @Override
    public Transport getTransport() {
        return Transport.UDP;
    }

    @Override
    public Object getSocket() {
        return inOutSocket;
    }

    /**
     * construct listen point and start its receiver
     */
    UdpListenPoint(InetAddress localHost, int localPort, DatagramSocket inOutSocket) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.inOutSocket = inOutSocket;
        // Starts at the end of the constructor, after the fields it reads have been set.
        receiverThread = new UdpReceiverThread(this);
        receiverThread.start();
    }

    /**
     * Stops the receiver without closing the socket, so another reader (e.g. a STUN request) can
     * use it; returns once the receiver has left its receive loop.
     */
    public void pauseReceiver() {
        receiverThread.pleasePause();
    }

    /** Starts a new receiver after pauseReceiver. */
    public void continueReceiver() {
        // Creates a new thread because a Java Thread cannot be started again once it has run.
        receiverThread = new UdpReceiverThread(this);
        receiverThread.start();
    }
}
