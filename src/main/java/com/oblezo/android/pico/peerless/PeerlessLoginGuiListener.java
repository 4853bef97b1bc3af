/*
 * Callbacks through which the login handler reports each request's outcome, as SUCCESS or FAILURE,
 * plus an error code for every callback but the language-resources one.
 */
package com.oblezo.android.pico.peerless;

public interface PeerlessLoginGuiListener {

	void onGetClientLanguageResourcesResult(ResultState resultState);	
	void onGetUserCredantials(ResultState resultState, int errorCode);
	void onGetUserByLogin(ResultState resultState, int errorCode);
	void onLoginResult(ResultState resultState, int errorCode);
	void onAddressBookRecordsResult(ResultState resultState, int errorCode);	
	void onSilentLoginResult(ResultState resultState, int errorCode);
	
	public enum ResultState {SUCCESS, FAILURE}
}
