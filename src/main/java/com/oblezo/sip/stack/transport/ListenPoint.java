/*
 * Base for a local address and port bound for one transport; subclasses name the transport and
 * expose their socket. Closing only sets a flag at this level. Equality combines transport, port
 * and raw address bytes, and the static toString formats an array of points for logs.
 */
package com.oblezo.sip.stack.transport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Base class for ListenPoint 
 */
public abstract class ListenPoint {

	InetAddress localHost;
	int localPort;
	boolean isClosed;
	
	public abstract Transport getTransport();
    public abstract Object getSocket();

    public InetSocketAddress getSocketAddress() {
        return new InetSocketAddress(localHost, localPort);
    }

    public InetAddress getAddress() {
        return localHost;
    }

    public int getPort() {
        return localPort;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void close() {
        isClosed = true;
    }

    public boolean isIPv6() {
        return (localHost instanceof Inet6Address);
    }
    
    @Override
    public boolean equals(Object obj) {
    	// Two points are equal when transport, port and raw address bytes all match;
    	// equalsLocalHost needs localHost set on both.
    	if (!(obj instanceof ListenPoint))
    		return false;
    	ListenPoint lp = (ListenPoint)obj;
    	return (getTransport() == lp.getTransport())
    			&& (localPort == lp.localPort)
    			&& equalsLocalHost(lp);
    }

    public boolean equalsLocalHost(ListenPoint lp) {
    	return Arrays.equals(localHost.getAddress(), lp.localHost.getAddress());
    }
    
    @Override
    public int hashCode() {
    	// Transport is left out of the hash, so TCP and TLS points on the same address and port
    	// share a hash code but still differ under equals.
    	return 17 * (localHost != null ? localHost.hashCode() : 0) + localPort;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTransport().name());
        sb.append('/');
        sb.append(localHost.getHostAddress());
        sb.append(':');
        sb.append(localPort);
        if (isClosed)
            sb.append(" (closed)");
        return sb.toString();
    }

    public static String toString(ListenPoint[] lps) {
        if (lps == null)
            return "null instead array of listen points";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for(int i=0; i<lps.length; i++) {
            ListenPoint lp = lps[i];
            if (lp == null)
                sb.append("null");
            else
                sb.append(lp.toString());            
            // Commas go only between elements, so two points print as [a,b] and an empty array
            // prints as [].
            if (i != lps.length-1)
                sb.append(',');
        }
        sb.append(']');
        return sb.toString();
    }

	
}
