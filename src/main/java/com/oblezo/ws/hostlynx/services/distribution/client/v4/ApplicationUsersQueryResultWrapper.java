/*
 * Gives the v4 name of the application users query result and adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

/**
 * The v4 result of an application users query; all fields live in BApplicationUsersQueryResultWrapper.
 */
public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper {

    /**
     * Needs a public no-argument constructor so that deserializers can create it.
     */
    public ApplicationUsersQueryResultWrapper() {
    }
}
