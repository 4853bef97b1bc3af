/*
 * Lets the application handle a REGISTER redirect itself, given the account and the 3xx response.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipResponse;

/**
 * Receives a 3xx answer to REGISTER instead of the phone listener.
 */
public interface RegisterRedirectCallback {

	void response3xx(Account account, SipResponse response);
}
