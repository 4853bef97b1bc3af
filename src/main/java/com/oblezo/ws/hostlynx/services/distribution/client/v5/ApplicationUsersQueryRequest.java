/*
 * Request body for an application users query; the constructor passes its value and address book
 * entries straight to the base class, which holds all the state.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.List;

/**
 * REST-request object for an application users query
 */
public class ApplicationUsersQueryRequest extends BApplicationUsersQueryRequest  {

	public ApplicationUsersQueryRequest(String value, List<? extends BNativeAddressBookEntry> entries) {
		super(value,entries);
	}
}
