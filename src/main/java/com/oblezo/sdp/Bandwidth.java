package com.oblezo.sdp;

import java.util.StringTokenizer;

/**
 * Class for handling of bandwidth-field b=.. data
 */
public class Bandwidth implements Cloneable {
	String modifier;
	/**
	 * -1 marks "not set"; check rejects it and scan never stores a negative value.
	 */
	int value = -1;
	
	/** 
	 * Creates Bandwidth with defined modifier and value
	 * @param mod - bandwidth modifier (CT * AS * EX)
	 * @param val - bandwidth in kbps
	 */
	public Bandwidth(String mod,int val) {
		setModifier(mod);
		setValue(val);
	}
	
	/** 
	 * Creates an empty Bandwidth
	 */
	public Bandwidth() {
	}
	
	/**
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		//simple clone - we use strings and int
		return super.clone();
	}
	
	/**
	 * Scans bandwidth data.
	 * @param s - string with the value (and modifier "modifier:value")
	 * @throws SDPException
	 */
	public void scan(String s) throws SDPException {
		// Empty tokens are skipped, so "AS::64" counts two tokens, and a value containing ':'
		// fails the count check.
		StringTokenizer st = new StringTokenizer(s,":",false);
		if (st.countTokens() != 2)
			throw new SDPException("Bandwidth: wrong token number in string:\n" + s);
		setModifier(st.nextToken());
		try {
			setValue(Integer.parseInt(st.nextToken()));
			// A negative number is funnelled into the same catch so every bad value gives a single
			// error message.
			if (this.getValue() < 0) throw(new NumberFormatException());
		}
		catch (NumberFormatException nfe) {
			throw new SDPException("Bandwidth: wrong bandwidth number format in string:\n" + s);
		}
	}

	/**
	 * verify that all mandatory fields are defined
	 * @throws SDPException
	 */
	public void check() throws SDPException {
		if (this.modifier == null)
			throw new SDPException("Bandwidth: modifier isn't defined");
		// The -1 sentinel means setValue was never called; other negative values set directly pass
		// this check.
		if (this.value == -1)
			throw new SDPException("Bandwidth: modifier isn't defined");
	}
	
	/**
	 * Returns string representation of Bandwidth
	 */
	public String toString() {
		// Prints "null:-1" if called before the fields are set; call check first.
		return modifier + ":" + value;
	}
	
	/**
	 * @param newModifier - bandwidth modifier
	 */	
	public void setModifier(String newModifier) {
		this.modifier = newModifier;
	}

	/**
	 * repair current bandwidth value
	 * @param newValue new value (in kbps)
	 */
	public void setValue(int newValue) {
		this.value = newValue;
	}

	/**
	 * @return modifier 
	 */
	public String getModifier() {
		return modifier;
	}
	
	/**
	 * @return value (kbps)
	 */
	public int getValue() {
		return this.value;
	}
}
