/*
 * Declares the callbacks a screen implements to hear the outcome of four requests: fetching and
 * signing a popup, and reading and updating the client status.
 */
package com.oblezo.android.pico.pelephone;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;

/**
 * Callbacks of the Pelephone client status and popup requests; each runs on the main thread when
 * its task ends. The error code is -1 unless a request threw a coded exception.
 */
public interface PelephoneLoginGuiListener {

	/**
	 * Outcome passed to the sign and update callbacks; any detail of a failure comes only through
	 * the status code.
	 */
	enum PelephoneResultState {
		SUCCESS,
		FAILURE
	}

	/**
	 * @param getPopupResult the popup, or null when the request failed
	 */
	void onGetPopupResult(CmmsApiGetPopupResponse getPopupResult, int statusCode);

	void onSignPopupResult(PelephoneResultState pelephoneResultState, int statusCode);

	void onUpdateClientStatusResult(PelephoneResultState pelephoneResultState, int statusCode);

	/**
	 * @param currentClientStatus the client status, -1 when the request failed
	 */
	void onGetClientStatusResult(int currentClientStatus, int statusCode);
}
