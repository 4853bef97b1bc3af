/*
 * TransportInfo keeps an ordered list of candidate remote addresses, the index of the selected
 * one, and the local listen point paired with it, plus an attached payload and connection object.
 * The three constructors cover a resolved list with a known index, a single sender address taken
 * from an incoming packet, and a list waiting for selection. searchFirstUsableAddress and
 * searchRoundNextRemoteAddress move the index and pick a listen point through
 * TransportManager.getFirstListenPoint, with index -1 meaning no address matched.
 * checkCurrentAddress validates the pairing, and toString, hashCode and equals are built on the
 * current address and its listen point.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the candidate remote addresses of a destination, the index of the
 * currently selected one, the listen point used for it and optional transport
 * data (e.g. the received bytes or a connection object).
 */

public class TransportInfo implements Cloneable {

	static final Logger log = LoggerFactory.getLogger("TransportInfo");

	/**
	 * Position of the current remote address in addresses; -1 after a failed first search, and any
	 * negative or out-of-range value makes getCurrentAddress return null.
	 */
	int index;

	TransportHostPort[] addresses;

	ListenPoint listenPoint;

	Object data;

	/**
	 * Connection object
	 */
	Object connection;

	public TransportInfo(TransportHostPort[] addresses, int index, ListenPoint listenPoint, Object data) {
		this.addresses = addresses;
		this.index = index;
		this.listenPoint = listenPoint;
		this.data = data;
		log.debug("constructor to debugging: ti:" + toStringDebug());
	}

	public TransportInfo(InetAddress ip, int port, ListenPoint listenPoint) {
	    this.index = 0;
		// The remote address takes its transport from the listen point, so the transport check in
		// checkCurrentAddress passes; listenPoint must not be null here.
		this.addresses = new TransportHostPort[] { new TransportHostPort(listenPoint.getTransport(), ip, port) };
		this.listenPoint = listenPoint;
		log.debug("constructor for incoming message (single remote address and lp) ti:" + toStringDebug());
	}

	public TransportInfo(TransportHostPort[] addresses) {
		if (addresses == null || addresses.length == 0) {
			throw new IllegalArgumentException("TransportInfo: addresses cannot be null/empty");
		}
		// The index stays at its default 0 and listenPoint stays null, so checkCurrentAddress
		// reports a missing listen point until a search selects one.
		this.addresses = addresses;
		log.debug("constructor for DNS resolving. ti:" + toStringDebug());
	}

	/**
	 * @return the listenPoint of the local address
	 */
	public ListenPoint getCurrentAddressListenPoint() {
		return listenPoint;
	}

	/**
	 * sets the attached data (e.g. the received bytes)
	 */
	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/**
	 * @return Connection object
	 */
	public Object getConnection() {
		return connection;
	}

	/**
	 * sets Connection object
	 */
	public void setConnection(Object connection) {
		this.connection = connection;
	}

	/**
	 * the remote address that is already found
	 */
	public TransportHostPort getCurrentAddress() {
		if (index < 0)
			return null;
		try {
			// An index past the end is turned into null by the catch, the same as a negative
			// index.
			return addresses[index];
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public String checkCurrentAddress() {
		return checkCurrentAddress(null);
	}

	/**
	 * Returns null when the current address can be used, else text for the first failed check, in
	 * order: address present, listen point present, listen point open, same IP family, same
	 * transport, then the optional requested transport. Example: an IPv6 address with an IPv4
	 * listen point gives "TransportInfo: address: IPv6 listen point: IPv4".
	 */
	public String checkCurrentAddress(Transport transport) {
		TransportHostPort currentAddress = getCurrentAddress();
		if (currentAddress == null) {
			log.error("no current address error:" + this.toStringDebug());
			return "TransportInfo: no current address. index=" + index;
		}
		if (listenPoint == null) {
			log.error("no listen point error:" + this.toStringDebug());
			return "TransportInfo: no listen point set for current address";
		}
		if (listenPoint.isClosed()) {
			log.error("listen point closed error:" + this.toStringDebug());
			return "TransportInfo: listen point is closed";
		}
		boolean isIPv6 = currentAddress.isIPv6();
		boolean lpIsIPv6 = listenPoint.isIPv6();
		if (isIPv6 != lpIsIPv6) {
			log.error("listen point and current address IPv4/IPv6 mismatch: " + this.toStringDebug());
			return "TransportInfo: address: " + (isIPv6 ? "IPv6" : "IPv4") + " listen point: "
					+ (lpIsIPv6 ? "IPv6" : "IPv4");
		}
		Transport transportCurrent = currentAddress.getTransport();
		Transport transportLp = listenPoint.getTransport();
		if (transportCurrent != transportLp) {
			log.error("listen point and current address transport mismatch: " + this.toStringDebug());
			return "TransportInfo: address transport: " + transportCurrent.name() + " listen point: "
					+ transportLp.name();
		}
		if (transport != null && transport != transportCurrent) {
			log.error("transport error: " + this.toStringDebug());
			return "TransportInfo: address transport: " + transportCurrent.name() + " sending by: "
					+ transport.name();
		}
		return null;
	}

	/**
	 * search the first usable IPv4 or IPv6 address.
	 */
	public synchronized boolean searchFirstUsableAddress(Boolean isIPv6, Transport transport) {
		log.debug("searchFirstUsableAddress" + " isIPv6="
				+ (isIPv6 != null ? isIPv6.toString() : "null")
				+ " transport="
				+ (transport != null ? transport.name() : "null")
				+ " ti:"
				+ this.toStringDebug());
		// Scans from position 0 whatever the current index is; a null isIPv6 or transport accepts
		// any value, and the first address with an available listen point sets both index and
		// listenPoint.
		int length = addresses.length;
		for (int i = 0; i < length; i++) {
			TransportHostPort ch = addresses[i];
			if ((isIPv6 != null) && (ch.isIPv6() != isIPv6.booleanValue())) {
				continue;
			}
			if (transport != null && ch.getTransport() != transport) {
				continue;
			}
			ListenPoint lp = TransportManager.getFirstListenPoint(ch.isIPv6(), ch.getTransport());
			if (lp != null) {
				this.index = i;
				this.listenPoint = lp;
				log.debug("searchFirstUsableAddress success, ti: " + this.toStringDebug());
				return true;
			}
		}
		// no address has a matching listen point
		this.index = -1;
		log.error("searchFirstUsableAddress failed, ti:" + this.toStringDebug());
		return false;
	}

	/**
	 * Search the first usable address that has the same isIPv6 and transport of
	 * TI
	 */
	public boolean searchFirstUsableAddress(TransportInfo ti) {
		TransportHostPort address = ti.getCurrentAddress();
		// ti must already have a current address, because its IP family and transport become the
		// filters.
		return this.searchFirstUsableAddress(Boolean.valueOf(address.isIPv6()), address.getTransport());
	}

	/**
	 * @see searchFirstUsableAddress(Boolean isIPv6, Transport transport)
	 */
	public boolean searchFirstUsableAddress() {
		return searchFirstUsableAddress(null, null);
	}

	/**
	 * search the next usable address. The starting point is the current
	 * address. When the search is terminated, the current address contains the
	 * next usable address or the start index.
	 */
	public synchronized boolean searchRoundNextRemoteAddress(int startIndex, Transport transport) {
		log.debug("searchRoundRemoteAddress" + " startIndex=" + Integer.toString(startIndex) + " transport="
				+ (transport != null ? transport.name() : "null") + " ti:" + this.toStringDebug());
		if (transport == null) {
			throw new IllegalArgumentException("transport cannot be null");
		}
		// -1 is only left by a failed first search; round searching needs a valid starting point.
		if (index == -1) {
			log.error("searchRoundRemoteAddress failed, because index==-1");
			return false;
		}
		for (;;) {
			// Advances before testing and wraps around. Example: three addresses, index 0,
			// startIndex 0 visits 1, then 2, then reaches 0 and returns false with index left at
			// startIndex.
			index = (index + 1) % addresses.length;
			if (index == startIndex) {
				// this round is terminated with failure
				log.error("searchRoundRemoteAddress failed, ti:" + this.toStringDebug());
				return false;
			}
			TransportHostPort ch = addresses[index];
			// Only the transport has to match; the IP family may change, and the listen point
			// chosen follows the candidate's family.
			if (ch.getTransport() != transport) {
				continue;
			}
			ListenPoint lp = TransportManager.getFirstListenPoint(ch.isIPv6(), ch.getTransport());
			if (lp != null) {
				this.listenPoint = lp;
				log.debug("searchRoundRemoteAddress success, ti:" + this.toStringDebug());
				return true;
			}
		}
	}

	/**
	 * @return the index of the current address
	 */
	public int getCurrentAddressIndex() {
		return index;
	}

	/**
	 * sets the index of the current address
	 */
	public void setCurrentAddressIndex(int index) {
		this.index = index;
	}

	public Transport getCurrentAddressTransport() {
		TransportHostPort address = getCurrentAddress();
		if (address == null) {
			return null;
		} else {
			return address.getTransport();
		}
	}

	public boolean isCurrentAddressIPv6() {
		TransportHostPort address = getCurrentAddress();
		if (address == null) {
			return false;
		} else {
			return address.isIPv6();
		}
	}

	public boolean isUDP() {
		return getCurrentAddressTransport() == Transport.UDP;
	}

	public boolean isTCP() {
		return getCurrentAddressTransport() == Transport.TCP;
	}

	public boolean isTLS() {
		return getCurrentAddressTransport() == Transport.TLS;
	}

	public boolean isWS() {
		return getCurrentAddressTransport() == Transport.WS;
	}

	public boolean isWSS() {
		return getCurrentAddressTransport() == Transport.WSS;
	}

	public boolean isNotReliable() {
		// Only UDP counts as not reliable; WS and WSS are neither unreliable nor stream by these
		// two methods.
		return this.isUDP();
	}

	public boolean isStream() {
		Transport ct = getCurrentAddressTransport();
		return (ct == Transport.TCP || ct == Transport.TLS);
	}

	@Override
	public Object clone() {
		try {
			TransportInfo ti = (TransportInfo) super.clone();
			// The clone gets its own array holding the same TransportHostPort objects;
			// listenPoint, data and connection stay shared with the original.
			ti.addresses = new TransportHostPort[addresses.length];
			System.arraycopy(addresses, 0, ti.addresses, 0, addresses.length);
			return ti;
		} catch (CloneNotSupportedException ex) {
			// The class implements Cloneable, so super.clone does not throw here; the catch only
			// satisfies the checked exception.
			throw new InternalError();
		}
	}

	@Override
	public String toString() {
		// When checkCurrentAddress fails, the error text is returned instead of the address list.
		String error = this.checkCurrentAddress();
		if (error != null) {
			return error;
		} else {
			StringBuffer buff = new StringBuffer();
			buff.append("TransportInfo ");
			buff.append("[");
			for (int i = 0; i < addresses.length; i++) {
				TransportHostPort buff1 = addresses[i];
				if (i != 0) {
					buff.append(' ');
				}
				if (i == index) {
					// The current address is wrapped in markers, e.g. index 1 of three gives
					// "TransportInfo [a >b< c] lp=...".
					buff.append('>');
				}
				buff.append(buff1.toString());
				if (i == index) {
					buff.append('<');
				}
			}
			buff.append(']');
			buff.append(" lp=" + listenPoint);
			return buff.toString();
		}
	}

	/**
	 * Debug: toStringDebug does not return immediately at the detection of an
	 * error.
	 */
	public String toStringDebug() {
		// The constructors call this before every field is set, so null addresses and index -1 are
		// printed instead of rejected.
		StringBuffer buff = new StringBuffer();
		if (addresses == null) {
			buff.append(" address is null");
		} else {
			buff.append(" [");
			for (int i = 0; i < addresses.length; i++) {
				TransportHostPort buff1 = addresses[i];
				if (i != 0)
					buff.append(' ');
				if (i == index)
					buff.append('>');
				buff.append(buff1.toString());
				if (i == index)
					buff.append('<');
			}
			buff.append(']');
			if (index == -1) {
				buff.append(" (index==-1) ");
			}
		}
		buff.append(" lp=" + listenPoint);
		return buff.toString();
	}

	/**
	 * return (currentAddress.hashCode() * 17) + localHost.hashCode();
	 */
	@Override
	public int hashCode() {
		// Needs a current address and a listen point; it hashes the same pair that equals
		// compares, so equal objects get equal hashes.
		return (getCurrentAddress().hashCode() * 17) + listenPoint.localHost.hashCode();
	}

	/**
	 * equals if is TransportInfo and have the same getCurrentAddress() and same
	 * localHost IP
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TransportInfo)) {
			return false;
		}
		TransportInfo that = (TransportInfo) obj;
		// Only the current address and the listen point's local host are compared; the other
		// candidates, the index, data and connection are ignored.
		if (this.getCurrentAddress().equals(that.getCurrentAddress()) == false) {
			return false;
		}
		return listenPoint.equalsLocalHost(that.listenPoint);
	}

}
