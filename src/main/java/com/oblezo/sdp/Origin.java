package com.oblezo.sdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Class for handling the o=... SDP field
 *
 */
public class Origin implements Cloneable {
  String address, addressType;
  String userName;
  /**
   * -1 marks "not set" for check; scan itself accepts only non-negative values.
   */
  long sessionId = -1, sessionVersion = -1;
  /**
   * Cache for getAddressAsInetAddress; the String setAddress and scan clear it.
   */
  InetAddress ipAddress = null;
	public static final String networkType = "IN";
	
	/** 
	 * Creates empty Origin object
	 */
	public Origin() {
	}
	
	/** 
	 * Creates origin object from Origin field data
	 * @param u - username
	 * @param sId - session ID
	 * @param sVer - session Version
	 * @param aType - address type (IP4/IP6)
	 * @param a - address
	 * @throws SDPException
	 */
	public Origin(String u,long sId,long sVer,String aType,String a) throws SDPException {
	  this.setUserName(u);
	  this.setSessionId(sId);
	  this.setSessionVersion(sVer);
	  this.setAddressType(aType);
	  this.setAddress(a);
	}
	
	/** 
	 * Creates origin object from Origin field data
	 * @param u - username
	 * @param sId - session ID
	 * @param sVer - session Version
	 * @param address - address
	 * @throws SDPException
	 */
	public Origin(String u,long sId,long sVer, InetAddress address) throws SDPException {
	  this.setUserName(u);
	  this.setSessionId(sId);
	  this.setSessionVersion(sVer);
	  // The type is taken from the raw address length: 4 bytes is IP4, otherwise IP6.
	  this.setAddressType(address.getAddress().length == 4 ? "IP4":"IP6"); 
	  this.setAddress(address);
	}
	
	/**
	 * @return cloned Origin object
	 */
	public Object clone() throws CloneNotSupportedException {
		//simple clone - we use InetAddress (immutable), string and long
		return super.clone();
	}

	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return session Id
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * @return session version
	 */
	public long getSessionVersion() {
		return sessionVersion;
	}

	/**
	 * Return address type (IP4 or IP6)
	 * @return address type as string 
	 */
	public String getAddressType() {
		return addressType;
	}
	
	/**
	 * @return address
	 * @throws SDPException
	 */
	public InetAddress getAddressAsInetAddress() throws SDPException {
		if (this.ipAddress == null)
			try {
				this.ipAddress = InetAddress.getByName(address);
			} catch (UnknownHostException uhe) {
				throw new SDPException("Can't resolve address:" + uhe);
			}
		return this.ipAddress; 
	}

	/**
	 * @return address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param aUserName - new username
	 */
	public void setUserName(String aUserName) {
		this.userName = aUserName;
	}

	/**
	 * @param aSessionId - new sessionId
	 */
	public void setSessionId(long aSessionId) {
		this.sessionId = aSessionId;
	}

	/**
	 * @param aSessionVersion - new sessionVersion
	 */
	public void setSessionVersion(long aSessionVersion) {
		this.sessionVersion = aSessionVersion;
	}

	/**
	 * @param aAddressType - new addressType
	 * @throws SDPException - throw exception when wrong data included
	 */
	public void setAddressType(String aAddressType) throws SDPException {
		// A null type throws NullPointerException here rather than SDPException.
		if (!aAddressType.equals("IP4") && !aAddressType.equals("IP6"))
			throw new SDPException("wrong address type:" + aAddressType + " (not IP4/IP6");
		this.addressType = aAddressType;
	}

	/**
	 * @param aAddress - new address
	 */
	public void setAddress(String aAddress) {
		this.address = aAddress;
		this.ipAddress = null;
	}

	/**
	 * @param aAddress - new address
	 */
	public void setAddress(InetAddress aAddress) {
		this.address = aAddress.getHostAddress();
		this.ipAddress = aAddress;
	}
	
	/**
	 * Scan SessionDescription with defined o= filed
	 * @param inS - string with text representation of Origin filed data
	 * @throws SDPException
	 */
	public void scan(String inS) throws SDPException {
		StringTokenizer st = new StringTokenizer(inS," ",false);
		// Exactly six space-separated fields are needed, so a user name with spaces is rejected.
		if (st.countTokens() != 6)
			throw new SDPException("Origin: wrong token number in string:\n" + inS);
		this.setUserName(st.nextToken());
		try {
			this.setSessionId(Long.parseLong(st.nextToken()));
			if (this.getSessionId() < 0)
				throw(new NumberFormatException());
		}
		catch (NumberFormatException nfe) {
			throw new SDPException("Origin: wrong sessionId number format in string:\n" + inS);
		}
		try {
			this.setSessionVersion(Long.parseLong(st.nextToken()));
			if (this.getSessionVersion() < 0)
				throw(new NumberFormatException());
		}
		catch (NumberFormatException nfe) {
			throw new SDPException("Origin: wrong sessionVersion number format in string:\n" + inS);
		}
		String aux = st.nextToken();
		if (!aux.equals(networkType))
			throw new SDPException("Origin: wrong value of field 'network type'=" + aux + ", must be 'IN'");

		this.setAddressType(st.nextToken());
		this.setAddress(st.nextToken());
	}

	/**
	 * Verify presence of all mandatory fields
	 * @throws SDPException
	 */
	public void check() throws SDPException {
		if (this.userName == null)
			throw new SDPException("Origin: userName isn't defined");
		if (this.sessionId == -1)
			throw new SDPException("Origin: sessionId isn't defined");
		if (this.sessionVersion == -1)
			throw new SDPException("Origin: sessionVersion isn't defined");
		if (this.addressType == null)
			throw new SDPException("Origin: address type (IP4/IP6) isn't defined");
		if (this.address == null)
			throw new SDPException("Origin: address isn't defined");
	}

	/**
	 * @return string representation of Origin object
	 */
	public String toString() {
		// Fields are written in the o= order: user, id, version, network type, address type,
		// address.
		return getUserName() + " " + getSessionId() + " " + getSessionVersion() + " " + networkType + " " + this.addressType + " " + getAddress();
	}
}
