/*
 * Handles client transaction events for INFO requests sent in a session; each transaction carries
 * its Session as user data. Timeouts and transport errors are only logged. A 401 or 407 response
 * makes the dialog rebuild the request with credentials and start a new transaction with the same
 * callbacks and session, so a further challenge passes through here again.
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

class ClientTransactionCallbackForINFO implements ClientTransactionCallbacks {
	final static Logger log = LoggerFactory
			.getLogger("MfctcInfo");

	public void proceedingTimeout(ClientTransaction ct) {
		// The cast assumes the transaction was created with a Session as its user data, as the
		// retry below does.
		Session session = (Session)ct.getUserData();
		log.error("INFO proceeding timeout " + session);
	}

	/**
	 * Status codes other than 401 and 407 are only logged. If rebuilding returns null, the
	 * challenge is left unanswered.
	 */
	public void response(ClientTransaction ct, SipResponse rs, TransportInfo sourceInfo) {
		Session session = (Session)ct.getUserData();
		log.debug ("INFO response " + rs.toShortString(true) + session);
		int code = rs.getStatusCode();
		if (code == 401 || code == 407) {
			try {
				// rebuild request and send it again on dialog
				Dialog dialog = session.getDialog();
				SipRequest requestDLG = dialog.rebuildRequestWithAuthentication(
						ct.getInitialRequest(), 0L, rs);
				if (requestDLG == null) {
					log.warn("Can't rebuild INFO with authentication");
					return;
				}
				dialog.createClientTransaction(requestDLG,
						ct.getCallbacks(), session);
			} catch (SipException ex) {
				log.error("Error during rebuilding INFO with authentication", ex);
			}
		}
	}

	public void responseTimeout(ClientTransaction ct) {
		Session session = (Session)ct.getUserData();
		log.error("INFO response timeout " + session);
	}

	public void transportError(ClientTransaction ct, Throwable exception) {
		Session session = (Session)ct.getUserData();
		log.error("INFO transport error " + session);
	}

	/**
	 * Always returns true and makes no change to the request or transport info.
	 */
	public boolean preSend(ClientTransaction ct, SipRequest rq, TransportInfo ti) {
		return true;
	}
}
