package com.oblezo.sip.resolver;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Wrapping class for holding resolved destinations and there remarks<br>
 * Holds a resolved IP address, port, transport (protocol), priority & weight for later use when resolving is done
 *
 */
public class Location
{
	/* package */ final InetAddress address;
	/* package */ final int port;
	/* package */ final String transport;
	/* package */ final int priority;
	/* package */ final int weight;

	/**
	 * Creates new resolved <code>Location</code>, everything is defined exactly
	 * @param _protocol Name of the protocol that were set ("sip"/"sips")
	 * @param _priority used for "priority" in RFC-3263 terminology
	 * @param _weight used for "weight" in RFC-3263 terminology
	 */
	public Location(final InetAddress _address, final int _port, String _transport, final String _protocol, final int _priority, final int _weight)
	{
		address = _address;
		port = _port;
		// For "sips" a missing or "tcp" transport becomes "tls" and "ws" becomes "wss"; "udp" is
		// left as is.
		if("sips".equals(_protocol))
		{
			if(_transport == null || "tcp".equals(_transport))
				_transport = "tls";
			if("ws".equals(_transport))
				_transport = "wss";
		}
		// A null transport becomes "UDP", and the result is always upper case, so getTransport
		// never returns null.
		transport = (_transport == null ? "udp" : _transport).toUpperCase();
		priority = _priority;
		weight = _weight;
	}

	/**
	 * Gets the resolved address
	 */
	public InetAddress getAddress()
	{
		return address;
	}

	/**
	 * Gets the resolved port
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Gets the resolved transport (sure, it can never be null in this class!)
	 */
	public String getTransport()
	{
		return transport;
	}

	/**
	 * Gets the priority branch
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Gets the weight branch
	 */
	public int getWeight()
	{
		return weight;
	}

	@Override
	public boolean equals(final Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		final Location location = (Location) o;

		if(port != location.port)
			return false;
		// Addresses are compared by raw bytes, not by InetAddress.equals. Priority and weight are
		// left out, so the same address, port and transport from two SRV records count as one
		// Location.
		if(!Arrays.equals(address.getAddress(), location.address.getAddress()))
			return false;
		if(!transport.equals(location.transport))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal Locations always share a hash code.
		int result = Arrays.hashCode(address.getAddress());
		result = 31 * result + port;
		result = 31 * result + (transport != null ? transport.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		final StringBuilder b = new StringBuilder();
		b.append(transport);
		b.append('/');

		boolean ipv6 = address instanceof Inet6Address;
		// IPv6 literals are bracketed so the port colon stays unambiguous, for example
		// "UDP/[::1]:5060".
		if(ipv6)
			b.append('[');
		b.append(address.getHostAddress());
		if(ipv6)
			b.append(']');

		b.append(':');
		b.append(port);
		return b.toString();
	}
}
