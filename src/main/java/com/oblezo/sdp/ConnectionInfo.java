package com.oblezo.sdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Class for handling connection info.
 *
 */
public class ConnectionInfo implements Cloneable {
	public static final String networkType = "IN";
	String addressType, address; //hold network address
	/**
	 * -1 means "absent" for both fields; toString and check rely on that sentinel.
	 */
	int ttl = -1, numberOfAddresses = -1;
	/**
	 * Lazily resolved cache; the String setter leaves it alone, so it can go stale after a string
	 * address change.
	 */
	InetAddress ipAddress;
	
	/**
	 * Creates empty ConnectionInfo with undefined ttl and 
	 * number of hosts.
	 */
	public ConnectionInfo() {
	}
	
	/**
	 * Creats ConnectionInfo with undefined ttl and number of hosts 
	 * from text representation of address and type of address
	 * @param address - address, may be IP-addres or host name
	 * @param type - type of address (IP4 or IP6)
	 * @throws SDPException
	 */
	public ConnectionInfo(String address, String type) throws SDPException {
		this.setAddress(address);
		this.setAddressType(type);
	}

	/**
	 * Creats ConnectionInfo as copy ip InetAdress.
	 * @param address - IP address
	 */
	public ConnectionInfo(InetAddress address) {
		this.setAddress(address);
	}

	/**
	 * Creates ConnectionInfo as copy ip InetAdress and ttl.
	 * @param address - IP address
	 * @param ttl  - time to live
	 */
	public ConnectionInfo(InetAddress address, int ttl) {
		this(address);
		this.ttl = ttl;
	}

	/**
	 * Creates ConnectionInfo as copy ip InetAdress, ttl and number of addresses.
	 * @param address - IP address
	 * @param ttl  - time to live
	 * @param numberOfAddresses number of addresses
	 */
	public ConnectionInfo(InetAddress address, int ttl, int numberOfAddresses) {
		this(address);
		this.ttl = ttl;
		this.numberOfAddresses = numberOfAddresses;
	}

	/**
	 * Creats ConnectionInfo from address, address type and ttl.
	 * @param address - address, may be IP-addres or host name
	 * @param type - type of address (IP4 or IP6)
	 * @param ttl - time to live
	 * @throws SDPException
	 */
	public ConnectionInfo(String address, String type, int ttl) throws SDPException {
		this(address, type);
		this.ttl = ttl;
	}
	
	/**
	 * Creats ConnectionInfo from address, address type, ttl and number of hosts.
	 * @param address - address, may be IP-addres or host name
	 * @param type - type of address (IP4 or IP6)
	 * @param ttl - time to live
	 * @param numberOfAddresses - number of addresses
	 * @throws SDPException
	 */
	public ConnectionInfo(String address, String type, int ttl, int numberOfAddresses) throws SDPException {
		this(address, type);
		this.ttl = ttl;
		this.numberOfAddresses = numberOfAddresses;
	}
	/**
	 * Return duplicate of current ConnectionInfo
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		//simple clone - we use  strings, int, and InetAdress (it's read only class)
		return super.clone();
	}
	
	/**
	 * Scan ConnectionInfo from string
	 * @param s - string contents connections info
	 * @throws SDPException
	 */
	public void scan(String s) throws SDPException {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		if (st.countTokens() != 3)
			throw new SDPException("ConnectionInfo: wrong token number in string:\n" + s);
		String aux = st.nextToken();
		if (!aux.equals(networkType))
			throw new SDPException("ConnectionInfo: wrong network type=" + aux + ", must be 'IN'");

		this.addressType = st.nextToken();
		if (!this.addressType.equals("IP4") && !this.addressType.equals("IP6")) {
			throw new SDPException("ConnectionInfo: wrong address type=" + addressType + ", must be IP4 or IP6");
		}
		
 		// Changing the delimiter set to " /" here splits the address from its "/ttl/count" suffix.
 		this.address = st.nextToken(" /");
		if (st.hasMoreTokens()) {
			String auxInt = st.nextToken(" /");
			try {
				this.setTTL(Integer.parseInt(auxInt));
				// TTL must fit 0..255; a value outside it is routed to the same catch as a parse
				// failure.
				if ((this.getTTL() < 0) || (this.getTTL() > 255))
					throw(new NumberFormatException());
			}
			catch (NumberFormatException nfe) {
				throw new SDPException("ConnectionInfo: wrong ttl number format in string:\n" + s);
			}
			if (st.hasMoreTokens()) {
				auxInt = st.nextToken(" /");
				try {
					this.setNumberOfAddresses(Integer.parseInt(auxInt));
					if (this.getNumberOfAddresses() < 0)
						throw(new NumberFormatException());
				}
				catch (NumberFormatException nfe) {
					throw new SDPException("ConnectionInfo: wrong numberOfAddresses number format in string:\n" + s);
				}
			}
			else
				this.setNumberOfAddresses(-1);
		}
		else {
			// Without a suffix both are cleared, since scan can run on a reused object.
			this.setTTL(-1);
			this.setNumberOfAddresses(-1);
		}
	}

	/**
	 * verify all mandatory fields
	 * @throws SDPException
	 */
	public void check() throws SDPException {
		if (this.address == null)
			throw new SDPException("ConnectionInfo: address isn't defined");
		if (!"IP4".equals(addressType) && !"IP6".equals(addressType)) 
			throw new SDPException("Wrong address type: " + addressType + " (not IP4 or IP6)");
		if ((ttl < -1) || (ttl > 255))
			throw new SDPException("ConnectionInfo: illegal ttl value:" + this.ttl);
		if ((numberOfAddresses < -1))
			throw new SDPException("ConnectionInfo: illegal numberOfAddresses value:" + this.numberOfAddresses);
		// The count is only written after a TTL in toString, so a count with no TTL could not be
		// printed.
		if ((numberOfAddresses != -1) && (ttl == -1))
			throw new SDPException("ConnectionInfo: defined numberOfAddresses and undefined ttl");
	}

	/**
	 * Returns contents ConnectionInfo object as string
	 * (compatible with SDP syntanx)
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(networkType);
		buffer.append(' ');
		buffer.append(addressType);
		buffer.append(' ');
		buffer.append(getAddress());
		// A count is emitted only inside the TTL branch, matching the order "addr/ttl/count".
		if (ttl != -1) {
			buffer.append('/');
			buffer.append(ttl);
			if (numberOfAddresses != -1) {
				buffer.append('/');
				buffer.append(numberOfAddresses);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Return stored address as IP address
	 * @return address as IP as InetAddress object
	 * @throws SDPException
	 */
	public InetAddress getAddressAsInetAddress() throws SDPException {
		// Resolution runs once; a failure leaves the cache null so the next call tries again.
		if (this.ipAddress == null)
			try {
				// A host name may trigger a DNS lookup here, which can block.
				this.ipAddress = InetAddress.getByName(address);
			} catch (UnknownHostException uhe) {
				throw new SDPException("Can't resolve address:" + this.address,uhe);
			}
		return this.ipAddress; 
	}
	
	/**
	 * @return address as string (IP address or host name)
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * @return ttl value (-1 is not defined)
	 */
	public int getTTL() {
		return ttl;
	}
	
	/**
	 * @return number of hosts (each hosts is separate addres has same address MSB and had 
	 * uplink ttl lower by 1 from defined) or -1 if numberOfAddresses is not defined.
	 */
	public int getNumberOfAddresses() {
		return numberOfAddresses;
	}
	
	/**
	 * @return type of Address (IP4 or IP6)
	 */
	public String getAddressType() {
		return addressType;
	}
	
	/**
	 * Change included IPaddress and address type. TTL or numberOfAddresses aren't changed 
	 * (if it need you may call setTTL and setNumberOfAddresses methods after set IP address)
	 * @param newIpAddress - new IP address
	 */
	public void setAddress(InetAddress newIpAddress) {
		//change of value in ipAddress - change all filed values
		ipAddress = newIpAddress;
		// A 4-byte raw address is IPv4; any other length (16) is taken as IPv6.
		addressType = (ipAddress.getAddress().length == 4 ? "IP4":"IP6");
		address = ipAddress.getHostAddress();
	}

	/**
	 * Change included Address. Address type, TTL, numberOfAddresses aren't changed.
	 * Internalstored InetAdress value (if included its) are'nt changed
	 * @param newAddress - new address as string
	 */
	public void setAddress(String newAddress) {
		address = newAddress;
	}

	/**
	 * Change value of TTL. Address, address type and numberOfAddresses aren't changed
	 * @param newTTL - new time to live
	 */
	public void setTTL(int newTTL) {
		this.ttl = newTTL;
	}

	/**
	 * Change included address type (between IP4 and IP6). Address,
	 * TTL, numberOfAddresses aren't changed.
	 * @param newAddressType type of address
	 * @throws SDPException
	 */
	public void setAddressType(String newAddressType) throws SDPException {
		if (!"IP4".equals(newAddressType) && !"IP6".equals(newAddressType)) 
			throw new SDPException("wrong address type: " + newAddressType + " (not IP4 or IP6)");
		addressType = newAddressType;
	}
	
	/**
	 * Change implicit declared number of hosts value. Address, TTL, address
	 * type aren't changed.
	 * @param newNumberOfAddresses
	 */
	public void setNumberOfAddresses(int newNumberOfAddresses) {
		this.numberOfAddresses = newNumberOfAddresses;
	}
}
