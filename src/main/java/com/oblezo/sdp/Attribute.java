package com.oblezo.sdp;

/**
 * Class for handling attribute-field "a=..." data.
 */
public class Attribute implements Cloneable {
	/**
	 * Fields are package-visible, so other classes in this package can set them without going
	 * through the setters.
	 */
	String name, value;
	
	/** 
	 * Creates Attribute with defined name and value
	 * @param n - name
	 * @param v - value
	 */
	public Attribute(String n,String v) {
	  setName(n);
	  setValue(v);
	}

	/** 
	 * Creates Attribute. Do nothing.
	 */
	public Attribute() {
	}

	/** 
	 * Creates Attribute with a name and no value
	 * @param n - name
	 */
	public Attribute(String n) {
		this(n, null);
	}
	
	/**
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		//simple clone - we use only strings
		return super.clone();
	}
	
	/**
	 * verify that all mandatory fields are defined
	 * @throws SDPException
	 */
	public void check() throws SDPException {
		if (name == null)
			throw new SDPException("Attribute: no defined");
	}

	/**
	 * Scan string for found name and value
	 * @param sdpLine - string _without_ attribute filed identification
	 * @throws SDPException
	 */
	public void scan(String sdpLine) throws SDPException {
		// Only the first ':' splits the line, so a value may itself contain colons: "rtpmap:0
		// PCMU/8000" gives name "rtpmap" and value "0 PCMU/8000".
		int divIndex = sdpLine.indexOf(':');
		// A line with no ':' is a flag attribute; value stays null so toString writes the name
		// alone.
		if (divIndex == -1) { //attribute without value
			this.setName(sdpLine);
			this.setValue(null);
		}
		else {
			this.setName(sdpLine.substring(0,divIndex));
			this.setValue(sdpLine.substring(divIndex+1));
		}
	}

	/**
	 * Returns string representation of Attribute
	 */
	public String toString() {
		// A null value drops the ':' so scan and toString round-trip; an empty value still prints
		// "name:".
		if (value != null)
			return name + ":" + value;
		else
			return name;
	}

	/**
	 * @return name 
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return value as string
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * check: value is included or not?
	 * @return true if value is included.
	 */
	public boolean hasValue() {
		return (value!=null);
	}
	
	/**
	 * @param newName new attribute name
	 */	
	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Add new included value to current Attribute.
	 * @param newValue new value string (not including 'name:' before value).
	 */
	public void setValue(String newValue) {
		value = newValue;
	}
}
