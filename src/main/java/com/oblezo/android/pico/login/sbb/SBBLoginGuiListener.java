/*
 * Declares the callbacks through which the SBB login handler reports each finished server step to
 * the screen. Each callback gets a SUCCESS or FAILURE state, and some also get an error code or
 * other data taken from the server response.
 */
package com.oblezo.android.pico.login.sbb;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;

import java.util.List;

public interface SBBLoginGuiListener
{
	void onGetDomainList(LoginGuiListener.ResultState result_state, List<DomainListObject> domain_list);
	void onGetClientLanguageResourcesResult (LoginGuiListener.ResultState resultState);
	/**
	 * On success, isAlreadyInstalled and validationType come from the validation response. On
	 * failure they are false and null, and error_code is -1 unless the API threw a
	 * JsonManagerException carrying a code.
	 */
	void onValidateResult(LoginGuiListener.ResultState resultState, int error_code, boolean isAlreadyInstalled, String validationType);
	void onReSendResult(LoginGuiListener.ResultState resultState, int error_code);
	void onSignupResult(String phoneNumber, LoginGuiListener.ResultState resultState, int error_code);
	void onLoginResult (LoginGuiListener.ResultState resultState, int error_code);
	void onRetrieveClientLanguagesResult (LoginGuiListener.ResultState resultState);
}
