/*
 * Returned by queryApplicationUsers of the v5 distribution service; it adds only a no-argument
 * constructor to the base wrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

/**
 * The v5 result of an application users query; all fields live in BApplicationUsersQueryResultWrapper.
 */
public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper {

    public ApplicationUsersQueryResultWrapper() {
    }
}
