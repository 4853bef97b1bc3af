/*
 * Declares how the phone reports call transfers to the application. It covers the progress,
 * success and failure of a REFER the phone sent. It also covers an incoming REFER, which the
 * application acts on by placing a new call carrying the given extra headers.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.List;
import java.util.Map;

/**
 * Call transfer (REFER) events. fromNotify is true when the status came in a NOTIFY of the REFER
 * subscription, false when it is the answer to the REFER itself.
 */
public interface TransferCallbacks {

	void transferProgressCallback(Session session, int status, boolean fromNotify, SipMessage message);

	void transferSuccessCallback(Session session, SipRequest notify);

	void transferFailedCallback(Session session, int status, boolean fromNotify, SipMessage message);

	/**
	 * The other end asked us to call referTo; the extra headers (Referred-By, Replaces) go into
	 * the new INVITE.
	 */
	void transferIncomingREFERCallback(Session session, String referTo, String displayName,
			Map<String, List<SipHeader>> extraHeaders, SipRequest refer);
}
