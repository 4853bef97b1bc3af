/*
 * A single-method callback that receives each incoming MESSAGE request with the account it
 * matched, if any.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * Receives SIP MESSAGE requests. The account is null when the request matches no account (it
 * was answered 404).
 */
public interface IncomingMessageCallback {

	void incomingMessage(Account account, SipMessage message);
}
