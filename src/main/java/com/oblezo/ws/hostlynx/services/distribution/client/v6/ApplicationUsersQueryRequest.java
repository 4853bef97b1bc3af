/*
 * Request body for an application users query, with no fields of its own; the constructor forwards
 * the value and the address book entries to the base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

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
