/*
 * Declares two callbacks, each reporting whether the request succeeded and, on failure, its error
 * code.
 */
package com.oblezo.android.pico.social;

/**
 * Results of connecting the account to, and disconnecting it from, the social network; each runs
 * on the main thread. The error code is that of the failed request, 0 otherwise.
 */
public interface SocialGuiListener {

	void onConnectToSocial(boolean res, int errorCode);

	void onDisconnectToSocial(boolean res, int errorCode);
}
