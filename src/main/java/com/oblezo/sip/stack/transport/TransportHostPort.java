/*
 * Holds a transport protocol, an IP address and a port as one value, with final fields and
 * equality on the raw address bytes, so it can serve as a map key.
 */
package com.oblezo.sip.stack.transport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class TransportHostPort implements Cloneable {
	public final Transport transport;
	public final InetAddress host;
	public final int port;
	public TransportHostPort(Transport transport, InetAddress host, int port) {
		this.transport = transport;
		this.host = host;
		this.port = port;
	}
	public TransportHostPort(Transport transport, InetSocketAddress sa) {
		this(transport, sa.getAddress(), sa.getPort());
	}
	public boolean isIPv6() {
		// Decided by the concrete InetAddress subclass, not by how the address was written.
		return host instanceof Inet6Address;
	}
	/**
	 * @return the transport
	 */
	public Transport getTransport() {
		return transport;
	}
	/**
	 * @return the address
	 */
	public InetAddress getAddress() {
		return host;
	}
	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}
	@Override
	public String toString() {
		return transport.name() +"/"+host.getHostAddress()+":"+port;
	}
	@Override
	public int hashCode() {
		// Combines the enum ordinal, the address hash and the port, so the three fields that
		// equals compares all affect the hash.
		return transport.ordinal()+31*(host.hashCode()+17*port);
	}
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransportHostPort)) 
			return false;
		TransportHostPort ta = (TransportHostPort) o;
		if (this.transport != ta.transport)
			return false;
		if (port != ta.port)
			return false;
		// Host names are ignored and only the address bytes count, so a 4-byte IPv4 address never
		// equals a 16-byte IPv6 one.
		if (!Arrays.equals(host.getAddress(), ta.host.getAddress()))
			return false;
		return true;
	}
	@Override
	public Object clone() {
		try {
			// A shallow copy that shares the same InetAddress. The class implements Cloneable, so
			// the catch below is never reached.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
};
