package com.oblezo.sdp;

/**
 * Class for storing key for encryption transmited media data
 */
public class EncryptionKey implements Cloneable {
	String method;
	String key;
	
	/** 
	 * Creates EncryptionKey with defined name and value
	 * @param method - name
	 * @param key - value
	 */
	public EncryptionKey(String method, String key) {
		this.setMethod(method);
		this.setKey(key);
	}
	
	/** 
	 * Creates EncryptionKey. Do nothing.
	 */
	public EncryptionKey() {
	}

	/** 
	 * Creates EncryptionKey with a method and no key
	 * @param method - method
	 */
	public EncryptionKey(String method) {
		this(method, null);
	}

	/**
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		//simple clone - we use only strings
		return super.clone();
	}

	/**
	 * Verify that all mandatory fields are defined
	 * @throws SDPException
	 */
	public void check() throws SDPException {
		if (this.method == null)
			throw new SDPException("EncryptionKey: no defined");
	}

	/**
	 * Scan string for found method and key
	 * @param sdpLine - string with EncryptionKey data (after field identyfier "k=")
	 * @throws SDPException
	 */
	public void scan(String sdpLine) throws SDPException {
		int divIndex = sdpLine.indexOf(':');
		// With no ':' the method stands alone and the key is null, so toString prints the method
		// only.
		if (divIndex == -1) { //method without key
			this.setMethod(sdpLine);
			this.setKey(null);
		}
		else {
			// Only the first ':' splits, so a key that contains colons is kept whole.
			this.setMethod(sdpLine.substring(0,divIndex));
			this.setKey(sdpLine.substring(divIndex+1));
		}
	}

	/**
	 * Returns string representation of EncryptionKey
	 */
	public String toString() {
		// A null key is written without a trailing ':' to keep scan/toString symmetric.
		if (key != null)
			return method + ":" + key;
		else
			return method;
	}

	/**
	 * @return method 
	 */
	public String getMethod() {
		return method;
	}
	
	/**
	 * @return key
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * check: key defined or not?
	 * @return true if key is included.
	 */
	public boolean hasKey() {
		return (key!=null);
	}
	
	/**
	 * @param newMethod new method
	 */	
	public void setMethod(String newMethod) {
		this.method = newMethod;
	}

	/**
	 * Add new included key to current EncryptionKey.
	 * @param newKey new value key (not including 'method:' before key).
	 */
	public void setKey(String newKey) {
		this.key = newKey;
	}
}
