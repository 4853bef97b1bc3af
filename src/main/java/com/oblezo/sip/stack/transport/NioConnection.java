/*
 * Adds the NIO layer to TCP and TLS connections: socket channel, selection key, buffers, outgoing
 * queue and parser. NioSelectorThread passes ready events to pool threads, which call
 * channelReadSync, channelWriteSync or finishConnect. Reads and writes each hold their own
 * monitor, so a read and a write may overlap, but two reads or two writes on one connection never
 * do.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.ChunkParser;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Base class for non-blocking (java NIO) TCP/TLS connections. Handle work with
 * NIO selector.
 */
public abstract class NioConnection extends Connection {
    
    static int bufferSize = 8192;
    static int maxSipHeaderLength = 2048;
    // outgoing messages queue size
    static int maxOutMessagesPerCon = 10;

    Object readSync = new Object();
    SocketChannel channel;
    /**
     * Set by the selector thread when it carries out a register request. It stays null until then,
     * and set or add requests made while it is null are dropped.
     */
    SelectionKey key;
    ByteBuffer inBuf;
    ByteBuffer outBuf;
    ArrayBlockingQueue<byte[]> outQueue;
    ChunkParser parser;
    boolean prevCRLF; // pong input CRLF

    // locked in channelWriteSync
    Object writeSync = new Object();

    public NioConnection(boolean tls, boolean openAsServer, int connectionNumber) {
        super(tls, openAsServer, connectionNumber);
    }

    /**
     * Depends on the state order: CLOSING1, CLOSING2 and CLOSED all count as closed.
     */
    boolean isClosed() {
        return (state >= CLOSING1);
    }

    boolean isOpen() {
        return (state == OPEN);
    }

    boolean isConnecting() {
        return (state == OPENING);
    }

    abstract void startRead();

    void channelWriteSync() {
        synchronized (writeSync) {
            channelWrite();
        }
    }

    abstract void channelWrite();

    abstract void finishConnect();

    void channelReadSync() {
        synchronized (readSync) {
            channelRead();
        }
    }

    abstract void channelRead();
}
