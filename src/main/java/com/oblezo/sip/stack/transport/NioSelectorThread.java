/*
 * Owns one NIO Selector and runs its loop on this thread. Other threads never touch the selector
 * or keys directly: register, setInterestOps and addInterestOps queue a SelectorWork and wake the
 * selector. Each loop pass first applies the queued work, then hands every ready key to
 * TransportManager.threadPool. The handled operation is removed from the key's interest set before
 * dispatch, so the selector does not fire again for it while a pool thread reads, writes or
 * connects. That op stays off until it is turned back on. pleaseStop sets a flag and wakes the
 * selector to end the loop.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Thread with NIO Selector Able to register and set/add ops in outside threads.
 * Receives Incoming messages from remote TCP/TLS connections. Handle non
 * blocking IO
 */
public class NioSelectorThread extends Thread {

    Logger log;
    boolean pleaseStop = false;
    Selector selector;

    ConcurrentLinkedQueue<SelectorWork> worksQueue;
    
    // Premature wakeups counter value to report on
    static int MAX_PREMATURE_COUNTER = 100;

    // Total select calls counter value to report on
    static int MAX_SELECT_COUNTER = 1000000;

    int prematureCounter;
    int selectCounter;

    /**
     * One queued request. A register request ignores set; otherwise set replaces the interest ops
     * and a cleared set ORs them in.
     */
    static class SelectorWork {

        public SelectorWork(NioConnection con, boolean register, int ops, boolean set) {
            this.con = con;
            this.register = register;
            this.ops = ops;
            this.set = set;
        }

        NioConnection con;
        boolean register;
        int ops;
        boolean set;
    }

    /**
     * Each name has a leading space, so OP_READ|OP_WRITE gives " WRITE READ" and 0 gives an empty
     * string.
     */
    static String opsName(int ops) {
        StringBuilder sb = new StringBuilder();
        if ((ops & SelectionKey.OP_ACCEPT) != 0)
            sb.append(" ACCEPT");
        if ((ops & SelectionKey.OP_CONNECT) != 0)
            sb.append(" CONNECT");
        if ((ops & SelectionKey.OP_WRITE) != 0)
            sb.append(" WRITE");
        if ((ops & SelectionKey.OP_READ) != 0)
            sb.append(" READ");
        return sb.toString();
    }

    public NioSelectorThread(Logger log) {
        try {
            this.log = log;
            selector = Selector.open();
            worksQueue = new ConcurrentLinkedQueue<SelectorWork>();
        }
        catch (Throwable e) {
            log.error("Cannot create selector", e);
        }
    }

    void pleaseStop() {
        pleaseStop = true; // do stop self
        // The wakeup breaks a blocking select, so the loop sees the flag without waiting for I/O.
        selector.wakeup();
    }

    // called from other treads
    public void register(NioConnection con, int ops) {
        log.debug("ask: register" + opsName(ops) + " " + con.name);
        // Registering a channel blocks while its selector is selecting, so the request is queued
        // and the wakeup makes the loop apply it promptly.
        worksQueue.add(new SelectorWork(con, true, ops, true));
        selector.wakeup();
    }

    // called from other treads
    public void setInterestOps(NioConnection con, int ops) {
        log.debug("ask: set" + opsName(ops) + " " + con.name);
        worksQueue.add(new SelectorWork(con, false, ops, true));
        selector.wakeup();
    }

    // called from other treads
    public void addInterestOps(NioConnection con, int ops) {
        log.debug("ask: add" + opsName(ops) + " " + con.name);
        worksQueue.add(new SelectorWork(con, false, ops, false));
        selector.wakeup();
    }

    @Override
    public void run() {
        if (log.isDebugEnabled())
            log.debug("selector started");

        // Each pass is wrapped so that a failure is logged and the loop goes on; only pleaseStop
        // ends it.
        while (true) {
            if (pleaseStop)
                break;
            try {
                selectIteration();
                // The counters only drive warnings, and each is reset after its warning.
                if (selectCounter > MAX_SELECT_COUNTER) {
                    log.warn("select counter is big");
                    selectCounter = 0;
                }
                if (prematureCounter > MAX_PREMATURE_COUNTER) {
                    log.warn("too many premature returns from select");
                    prematureCounter = 0;
                }
            }
            catch (Throwable e) {
                log.error("error", e);
            }
        }
        if (log.isDebugEnabled())
            log.debug("selector stopped");        
    }

    void selectIteration() throws IOException {
        try {
            log.debug("wait");
            int selected = selector.select();
            log.debug("selected=" + selected);
            selectCounter++;
            // A wakeup with no ready keys and no queued work counts as premature, and more than
            // 100 of these in a row trigger the warning in run. Any useful pass resets the count.
            if ((selected == 0) && (worksQueue.isEmpty())) {
                // 1. another thread add zero ops key to queue and call wakeup
                // on selector - loop of wait zero
                // 2. premature wakeup?
                log.debug("premature wakeup");
                prematureCounter++;
                return;
            }
            prematureCounter = 0;

            // check new work
            if (!worksQueue.isEmpty()) {
                // Work runs in queue order, so a register queued before a set or add for the same
                // connection runs first and gives it a key.
                while (!worksQueue.isEmpty()) {
                    SelectorWork work = worksQueue.poll();
                    if (work.register) {
                        log.debug("exec: register" + opsName(work.ops) + " " + work.con.name);
                        // The connection is attached to its key, which is how the selected-key
                        // loop below finds it. A repeated register overwrites con.key.
                        work.con.key = work.con.channel.register(selector, work.ops, work.con);
                    }
                    else if (work.set) {
                        log.debug("exec: set" + opsName(work.ops) + " " + work.con.name);
                        // A set or add for a connection that has no key yet is dropped without
                        // notice.
                        if (work.con.key != null) {
                            work.con.key.interestOps(work.ops);
                        }
                    }
                    else {
                        log.debug("exec: add" + opsName(work.ops) + " " + work.con.name);
                        SelectionKey key = work.con.key;
                        if (key != null) {
                            int ops = key.interestOps();
                            key.interestOps(ops | work.ops);
                        }
                    }
                }
            }

            // check selected key
            Set<SelectionKey> keys = selector.selectedKeys();
            if (keys.isEmpty()) {
                log.debug("keys is empty");
                return;
            }
            for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext();) {
                final SelectionKey key = it.next();
                // Selected keys must be removed by hand; otherwise they would be reported again on
                // the next pass.
                it.remove();
                final NioConnection con = (NioConnection) key.attachment();
                // A cancelled key, or one whose channel or selector is closed, is skipped.
                if (!key.isValid()) {
                    log.debug("sel: invalid connection " + con.toString());
                    continue;
                }
                // Only one event is dispatched per key per pass, in the order write, then read,
                // then connect. An op left in the interest set stays ready and is picked up on a
                // later pass.
                if (key.isWritable()) {
                    log.debug("sel: WRITE " + con.name);
                    // Clearing OP_WRITE before dispatch stops the selector from reporting the same
                    // writable channel again while the pool thread writes.
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                    TransportManager.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                con.channelWriteSync();
                            }
                            catch (Throwable e) {
                                log.error("channel write error " + con.toString(), e);
                                // Any failure in a handler closes the connection's streams.
                                con.closeStreams();
                            }
                        }
                    });
                }
                else if (key.isReadable()) {
                    log.debug("sel: READ " + con.name);
                    // Read interest is cleared the same way, so one readiness event leads to one
                    // pool-thread read until read interest is turned back on.
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
                    TransportManager.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                con.channelReadSync();
                            }
                            catch (Throwable e) {
                                log.error("channel read error " + con.toString(), e);
                                con.closeStreams();
                            }
                        }
                    });
                }
                else if (key.isConnectable()) {
                    log.debug("sel: CONNECT " + con.name);
                    // Connect interest is cleared because a channel finishes connecting only once.
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
                    TransportManager.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                con.finishConnect();
                            }
                            catch (Throwable e) {
                                log.error("channel connect error " + con.toString(), e);
                                con.closeStreams();
                            }
                        }
                    });
                }
            }
        }
        catch (CancelledKeyException e) {
            // A key cancelled partway through ends the rest of the pass. Keys not yet taken from
            // the selected set stay there for the next pass.
            if (log.isDebugEnabled())
                log.debug("CancelledKeyException", e);
        }
    }
}
