package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Header class for all header fields whose value consists of a SIP URI and
 * parameters. The URI string may be in either name-addr or addr-spec format.
 * May be placed in Contact, To, From, Server-Route, Record-Route, Route.
 */
public class SipAddress extends SipHeaderWithParam {

	/**
	 * This can be null after the one-argument constructor, and generateBody and the equals methods
	 * of subclasses then throw NullPointerException.
	 */
	protected NameAddress nameAddress;

	public SipAddress(String name) {
		super(name);
	}

	public SipAddress(String name, NameAddress nameAddress) {
		this(name, nameAddress, new HashMap<String, String>());
	}

	public SipAddress(String name, NameAddress nameAddress,Map<String, String> parameters) {
		super(name);
		this.nameAddress = nameAddress;
		// The map is kept by reference, not copied, so later changes to it by the caller show in
		// this header.
		this.parameters = parameters;
	}

	/**
	 * Gets name address of this SipAdress object.
	 * 
	 * @return The nameAddress value associated with this object.
	 */
	public NameAddress getNameAddress() {
		return nameAddress;
	}

	/**
	 * Every header class normally encapsulates some type of address (as all of
	 * them may have URIs) combined with a set of parameters.
	 * 
	 * 
	 * @exception SipException
	 */
	public void setNameAddress(NameAddress nameAddress) throws SipException {
		change();
		this.nameAddress = nameAddress;
	}

	/**
	 * Sets name address of this SipAdress string.
	 * 
	 * @param name
	 *            The name value of this address.
	 */
	public void setName(String name) {
		this.setHeaderName(name);
	}

	

	/**
	 * every header class normally encapsulates some type of address (as all of
	 * them may have URIs) combined with a set of parameters. So some methods it
	 * is useful for them.
	 * 
	 * 
	 * @exception SipException
	 */
	public static SipAddress parse(String buffer) throws SipException {
		ParseState ps = new ParseState(buffer);
		return parseAddress(new SipAddress(""),ps);
	}




	protected static SipAddress parseAddress(SipAddress header, ParseState ps)  throws SipException {
		// Parameters that follow the address belong to the header and are stored here; parameters
		// inside the address are read by NameAddress.parse.
		header.nameAddress = NameAddress.parse(ps);
		header.parseParameters(ps,false);	
		return header;
	}
	
	@Override
	public String generateBody() {
		 StringBuilder buffer = new StringBuilder();	 
		 buffer.append(nameAddress.getBody());
		 writeParameters(buffer);
		// The trim removes spaces at either end, such as one left after the address text.
		return buffer.toString().trim();
	}



    @Override
    public void lock() {
        super.lock();
        // Locking reaches the address as well, so it cannot be changed through getNameAddress()
        // after the header is locked.
        if(nameAddress!=null) nameAddress.lock();
    }

	
	
}
