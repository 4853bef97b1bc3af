package com.oblezo.android.pico.paltel;

/**
 * Login-flow results passed back to the GUI. The errorCode value is only forwarded here.
 */
public interface PaltelLoginGuiListener {
	void onLoginResult(ResultState resultState, int errorCode);
	void onSignupResult(String message, ResultState resultState, int errorCode);
	/**
	 * isAccountValid and message are reported together with the validation state.
	 */
	void onValidateResult(ResultState resultState, int errorCode, boolean isAccountValid, String message);
	void onReSendResult(ResultState resultState, int errorCode);
	void onGetDomainByMDN(ResultState resultState, int errorCode);
	void onDownloadVocaFiles(ResultState resultState, int errorCode);
	/**
	 * The only callback here that takes no errorCode value.
	 */
	void onGetClientLanguageResourcesResult(ResultState resultState);
	void onReassignDeviceResult(ResultState resultState, int errorCode);
	void onGetUserByLoginResult(ResultState resultState, int errorCode);
	
	enum ResultState {
		SUCCESS,
		FAILURE
	}
}
