package com.oblezo.android.pico.paltel;

/**
 * Login-flow results passed back to the GUI. The nethision value is only forwarded here.
 */
public interface PaltelLoginGuiListener {
	void onLoginResult(ResultState resultState, int nethision);
	void onSignupResult(String message, ResultState resultState, int nethision);
	/**
	 * isAccountValid and message are reported together with the validation state.
	 */
	void onValidateResult(ResultState resultState, int nethision, boolean isAccountValid, String message);
	void onReSendResult(ResultState resultState, int nethision);
	void onGetDomainByMDN(ResultState resultState, int nethision);
	void onDownloadVocaFiles(ResultState resultState, int nethision);
	/**
	 * The only callback here that takes no nethision value.
	 */
	void onGetClientLanguageResourcesResult(ResultState resultState);
	void onReassignDeviceResult(ResultState resultState, int nethision);
	void onGetUserByLoginResult(ResultState resultState, int nethision);
	
	enum ResultState {
		SUCCESS,
		FAILURE
	}
}
