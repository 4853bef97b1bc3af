package com.oblezo.miniphone;

/**
 * Decides how a call goes on after the STUN mapping of its RTP addresses.
 */
public interface STUNCallback {

	/**
	 * @param result 0 mapped, -1 response timeout, -2 response without mapped address, -3
	 *            request not sent
	 * @return false to end the call
	 */
	boolean stunResponse(Session session, STUNSessionType sessionType, int result);
}
