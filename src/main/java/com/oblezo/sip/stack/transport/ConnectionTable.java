/*
 * Keeps stream connections keyed by TransportInfo in a concurrent map and drops those whose
 * expireTime has passed. A RemoveExpiredJob on SipTimer runs removeExpiredLoop every
 * cleanInterval. Replacing an entry or expiring it closes that connection's streams. close stops
 * the job and then empties the table, closing every connection.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ConnectionTable {
    
    Logger log;
    long cleanInterval;
    ConcurrentHashMap<TransportInfo, Connection> map;
    RemoveExpiredJob job;

    public ConnectionTable(Logger l, int initialCapacity, long cleanInterval) {
        log = l;
        this.cleanInterval = cleanInterval;
        job = new RemoveExpiredJob(this);
        SipTimer.insert(job, cleanInterval);
        map = new ConcurrentHashMap<TransportInfo, Connection>(initialCapacity);
    }

    public Connection get(TransportInfo key) {
        return map.get(key);
    }

    /**
     * Atomic insert. It returns null when value was stored; otherwise it returns the connection
     * already under key, which stays in place untouched while value is neither stored nor closed.
     */
    public Connection putIfAbsent(TransportInfo key, Connection value) {
        Connection existed = map.putIfAbsent(key, value);
        if (existed == null) { // added
            if (log.isDebugEnabled())
                log.debug("Added: " + value.name);
        }
        else {
            log.error("Can't add. Already exist: " + existed.name);
        }
        return existed;
    }

    public void put(TransportInfo key, Connection value) {
        // Unconditional replace. The connection it displaces, if any, has its streams closed,
        // since the table no longer reaches it.
        Connection replaced = map.put(key, value); 
        if (replaced == null) { // added
            if (log.isDebugEnabled())
                log.debug("Added: " + value.name);
        }
        else {
            log.error("Replaced: existed " + replaced.name + " to new " + value.name);
            replaced.closeStreams();
        }
    }

    public void remove(Connection conn) {
        // The two-argument remove deletes the entry only while it still maps to this exact
        // connection. A newer connection stored under the same key therefore survives a late
        // remove of the old one.
        boolean removed = map.remove(conn.transportInfo, conn);
        if (!removed)
            return;
        if (log.isDebugEnabled())
            log.debug("Removed: " + conn);
    }

    public void removeExpiredLoop() {

        long time = System.currentTimeMillis();
        Iterator<Map.Entry<TransportInfo, Connection>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TransportInfo, Connection> en = it.next();
            Connection conn = en.getValue();
            // The comparison is strict, so a connection whose expireTime equals the current time
            // survives this pass. Removing through the iterator is allowed on the concurrent map
            // and does not fail on concurrent changes.
            if (time > conn.expireTime) {
                conn.closeStreams();
                it.remove();
                if (log.isDebugEnabled())
                    log.debug("Expired: " + conn.toString());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------ connection table ------------\n");
        for (Map.Entry<TransportInfo, Connection> en : map.entrySet()) {
            sb.append(en.getValue().toString());
            sb.append('\n');
        }
        sb.append("------------------------------------------\n");
        return sb.toString();
    }

    public void clear() {
        Iterator<Map.Entry<TransportInfo, Connection>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TransportInfo, Connection> en = it.next();
            Connection conn = en.getValue();
            // Each connection is closed before its entry goes, so clear also ends every live
            // stream.
            conn.closeStreams();
            it.remove();
        }
    }

    void close() {
        if (job != null)
            SipTimer.remove(job);
        job = null;
        clear();
    }

    static class RemoveExpiredJob extends MVTimerJob {
        ConnectionTable table;

        public RemoveExpiredJob(ConnectionTable table) {
            super(false, true);
            this.table = table;
        }

        /**
         * Runs one expiry pass and returns cleanInterval as the delay to the next pass.
         */
        @Override
        public long process() {
            table.removeExpiredLoop();
            return table.cleanInterval;
        }
    }

} // ConnectionTable
