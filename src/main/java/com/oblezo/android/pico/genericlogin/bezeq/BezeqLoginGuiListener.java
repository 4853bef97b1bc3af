/*
 * Declares the callbacks the login handler's tasks call from onPostExecute, one per phase. On
 * failure errorResource carries the last CMS code. For the client login it can instead carry the
 * LoginCMSResult value of a required update.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

/**
 * Callbacks of the Bezeq login for each of its phases; each runs on the main thread when its task
 * ends. The error code is the CMS failure code, or 0 when none is known.
 */
public interface BezeqLoginGuiListener {

	public enum ResultState {
		SUCCESS,
		FAILURE
	}

	/**
	 * The handler always passes 0 here, even on failure, so no CMS code is known for this phase.
	 */
	public void onGetTokenResult(ResultState state, int errorResource);

	public void onGetClientLanguageResourcesResult(ResultState state, int errorResource);

	/**
	 * @param isRegistered        the server took the push token
	 * @param fullUpdatePushToken the user is logged in (activated, with the client login), so the
	 *                            main screen comes next; otherwise the login screen
	 */
	public void onUpdatePushTokenResult(ResultState state, int errorResource, boolean isRegistered, boolean fullUpdatePushToken);

	/**
	 * @param loginCMSResult an update the user must be told of, or null
	 */
	public void onGetClrwResult(ResultState state, int errorResource, BezeqLoginActivity.LoginCMSResult loginCMSResult);

	public void onCloseActivity();
}
