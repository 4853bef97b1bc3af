/*
 * Keeps the listen points behind a read-mostly snapshot. Writers change the list under the
 * object's lock and drop the cached array. Readers use a volatile array that is rebuilt on the
 * first read after a change. An array once handed out is never modified, so callers can walk it
 * while other threads add or remove points.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transactional List of ListenPoint. All changes (add,remove) no affected to
 * getten array.
 */
public class ListenPointList {
	
	List<ListenPoint> list = new java.util.ArrayList<ListenPoint>();
	
	// immutable array instead list for calling in threads while adding/removing
	// in other thread.
	volatile ListenPoint[] nlps = null;
	
	/**
	 * Must be called under the lock together with each list change, so the next read rebuilds the
	 * snapshot.
	 */
	void clearSaved() {
		nlps = null;
	}

	public int size() {
		// count maybe not synchronized
		return getAllListenPoints().length;
	}
	
    // null if not found
    public ListenPoint getListenPoint(InetAddress addr, int port) {
        if (addr == null)
            throw new IllegalArgumentException("host is null");
        for(ListenPoint lp : getAllListenPoints()) { // synchronized copy 
        	if (addr.equals(lp.localHost) && (port == lp.localPort))
        		return lp;
        }
        return null;
    }
    
    // unmodifiable array
    public ListenPoint[] getAllListenPoints() {
    	// Double-checked build: the volatile read skips the lock when a snapshot exists, and the
    	// second read under the lock stops two threads from both building one.
    	ListenPoint[] res = nlps;
    	if (res == null) {
    		synchronized (this) {
    			res = nlps;
    			if (res == null) {
	    			res = new ListenPoint[list.size()];
	    			list.toArray(res);
	    			nlps = res;
    			}
    		}
    	}
        return res; // return immutable array instead link to list
    }
    
    // false if already added
    public synchronized boolean addListenPoint(ListenPoint lp) {
    	// Duplicates are judged by address and port only, so the same port under another transport
    	// counts as already added. The lookup re-enters this object's monitor through
    	// getAllListenPoints.
    	if (getListenPoint(lp.getAddress(), lp.getPort()) != null)
    		return false;
    	clearSaved();
    	list.add(lp);
    	return true;
    }

    // return removed listenPoint or null
    public synchronized ListenPoint removeListenPoint(InetAddress addr, int port) {
        if (addr == null)
            throw new IllegalArgumentException("host is null");
        Iterator<ListenPoint> it = list.iterator();
        while(it.hasNext()) {
        	ListenPoint lp = it.next();
        	if (addr.equals(lp.localHost) && (port == lp.localPort)) {
        		clearSaved();
        		it.remove();
        		return lp;
        	}
        }
        return null;
    }
    
    /**
     * Scans the live list under the lock instead of the snapshot, and returns a fresh array that
     * is empty when nothing matches.
     */
    public synchronized ListenPoint[] getListenPoint(InetAddress addr) {
    	List<ListenPoint> lps = new ArrayList<ListenPoint>();
    	for (ListenPoint lp : list)
    		if (lp.localHost.equals(addr))
    			lps.add(lp);
        ListenPoint[] ret = new ListenPoint[lps.size()];
        lps.toArray(ret);
        return ret;
    }

}
