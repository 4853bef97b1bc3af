package com.oblezo.miniphone;

/**
 * Notified after a re-INVITE from the remote side has been handled for a session.
 */
public interface IncomingReinviteDoneCallback {

	/**
	 * This function is called when somebody on other side sent reINVITE and we
	 * handled it.
	 * */
	public void incomingReinviteDone(Session session);
}
