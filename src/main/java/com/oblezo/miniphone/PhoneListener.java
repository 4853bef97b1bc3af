/*
 * Declares the callbacks through which the phone engine reports calls and registrations to the
 * application. They cover call setup and progress, media and offer/answer changes, reINVITE/UPDATE
 * and PRACK handling, dialog state moves, redirects, termination and the login state of each
 * Account. The engine calls these methods and the application implements them. Some methods, such
 * as redirectConfirmation, steer the engine through their return value.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * Application side of the phone: Phone, Session and RegistrationClient report calls and
 * registrations here. It must be set (Phone.setPhoneListener) before calls are made or accepted.
 */
public interface PhoneListener {

	/**
	 * A new incoming call; answer it with Session.accept(), or reject/redirect it.
	 * sessionToReplace is the session named by a Replaces header, or null.
	 */
	void incomingSession(Session session, Session sessionToReplace);

	/** A provisional or 200 response to our INVITE. */
	void callProgress(Session session, int statusCode, SipResponse response);

	/**
	 * The negotiated media changed; reason tells the step of the offer/answer that changed it,
	 * earlyMedia is true while the call is not yet answered.
	 */
	void changedRTP(Session session, int reason, boolean earlyMedia);

	/**
	 * Reports a PRACK received within the session, together with the request and a response that
	 * go with it.
	 */
	void incomingPRACK(Session session, SipRequest request, SipResponse response);

	/** A reINVITE (isReinvite true) or UPDATE arrived; it is answered after this call. */
	void incomingReinvite(Session session, boolean isReinvite);

	/** A reINVITE or UPDATE that we sent failed. */
	void reinviteFail(Session session, boolean isReinvite, int reason, SipResponse errorResponse);

	/**
	 * Reports each move of the session's dialog from oldState to newState, both taken from the
	 * stack's DialogState.
	 */
	void sessionStateChanged(Session session, DialogState oldState, DialogState newState);

	/**
	 * A 3xx answer to our INVITE: returns the index of the contact to call, or -1 to end the
	 * call.
	 */
	int redirectConfirmation(Session session, String[] contacts);

	/**
	 * The call ended: 1 response timeout, 2 proceeding timeout, 3 final non-OK response, 4 request
	 * ending the dialog, 5 other end, 6 non-OK sent or STUN error, 7 no common media formats.
	 */
	void terminated(Session session, int reason, SipMessage message);

	/** A REGISTER is about to be sent. */
	void loginInProgress(Account account);

	/**
	 * Registration result: newState 1 registered, 0 not; errorCode tells the cause, response
	 * is the registrar's answer or null.
	 */
	void loginStateChanged(Account account, int newState, int oldState, int errorCode, SipResponse response);

	/** The TCP/TLS connection of the account was closed. */
	void connectionClosed(Account account);
}
