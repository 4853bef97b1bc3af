/*
 * A v5-named subclass of the base address book entry, with nothing added but an empty constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

/**
 * The v5 form of an address book entry sent in an application users query.
 */
public class NativeAddressBookEntry extends BNativeAddressBookEntry {

    public NativeAddressBookEntry() {
    }
}
