/*
 * Checked exception that message and attribute parsing throw on malformed input, carrying a
 * description.
 */
package com.oblezo.stun.message;

/**
 * Class <code> STUNParserException </code> is thrown when a problem parsing
 * an incoming packet occurs
 *
 */
public class STUNParserException extends Exception {
	public STUNParserException(String message) {
		super(message);
	}

}
