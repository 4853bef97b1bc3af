/*
 * Result of a combined login call; it adds no state, so both the token constructor and the empty
 * one defer to the base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * REST-response object for combined login calls
 */
public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper {

	public CombinedLoginResultWrapper(String authorizationToken) {
		super(authorizationToken);
	}

	public CombinedLoginResultWrapper() {
	}

}
