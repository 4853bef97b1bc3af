/*
 * Version 4 request type that adds nothing to its base class; its constructor passes the
 * authorization token and the device address book entries straight to the base constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.List;

public class ApplicationUsersQueryRequest extends BApplicationUsersQueryRequest{
    public ApplicationUsersQueryRequest(String authorizationToken, List<? extends BNativeAddressBookEntry> deviceAddressBook) {
        super(authorizationToken, deviceAddressBook);
    }
}
