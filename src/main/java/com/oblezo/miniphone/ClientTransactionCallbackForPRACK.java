/*
 * Handles the outcome of a client transaction carrying a PRACK, with the Session kept as the
 * transaction's user data. Timeouts and transport errors are only logged together with that
 * session. A 401 or 407 makes the session's dialog rebuild the initial PRACK with credentials and
 * send it in a new client transaction that reuses these callbacks and the session, so the retry's
 * responses come back through this same handler. Every other response is only logged at debug
 * level.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientTransactionCallbackForPRACK implements ClientTransactionCallbacks {

	// ----------------------- CLASS VARS
	static final Logger log = LoggerFactory.getLogger("MfctcPrack");

	// ----------------------- implementation of ClientTransactionCallbacks
	@Override
	public void proceedingTimeout(ClientTransaction ct) {
		Session s = (Session) ct.getUserData();
		log.error("PRACK proceeding timeout " + s);
	}

	@Override
	public void response(ClientTransaction ct, SipResponse response,
			TransportInfo ti) {
		// only 401/407 is handled: the PRACK is resent with authentication

		Session s = (Session) ct.getUserData();
		log.debug("PRACK response " + response.toShortString(true) + s);

		int status = response.getStatusCode();
		if (status == 401 || status == 407) {
			try {
				Dialog d = s.getDialog();
				// The challenge in this response is used to build the authenticated PRACK; a null
				// result means the dialog could not build it, and the PRACK is given up after a
				// warning.
				SipRequest authResp = d.rebuildRequestWithAuthentication(ct
						.getInitialRequest(), 0L, response);
				if (authResp == null) {
					log.warn("Can't rebuild PRACK with authentication");
					return;
				}
				d.createClientTransaction(authResp, ct.getCallbacks(), s);
			} catch (SipException e) {
				log.error("Error during rebuilding PRACK with authentication", e);
			}
		}
	}

	@Override
	public void responseTimeout(ClientTransaction ct) {
		Session s = (Session) ct.getUserData();
		log.error("PRACK response timeout " + s);
	}

	@Override
	public void transportError(ClientTransaction ct, Throwable cause) {
		Session s = (Session) ct.getUserData();
		log.error("PRACK transport error " + s);
	}

	@Override
	public boolean preSend(ClientTransaction ct, SipRequest request,
			TransportInfo ti) {
		// Returns true for every request without inspecting or changing it.
		return true;
	}
} // ClientTransactionCallbackForPRACK
