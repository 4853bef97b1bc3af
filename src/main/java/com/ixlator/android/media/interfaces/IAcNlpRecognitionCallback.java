/*
 * Callback set for one recognition flow: listening and prepared report progress, and each
 * recognized method reports an outcome with a UICallbackError plus a result or command-error
 * string.
 */
package com.ixlator.android.media.interfaces;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;

public interface IAcNlpRecognitionCallback {
	enum UICallbackError {
		NONE,
		USER_ABORT,
		RECOGNIZE_PREPARE_ERROR,
		RECOGNIZE_ERROR,
		RECOGNIZE_NO_RESULTS,
	}

	public void listening();
	public void prepared(boolean has3Lists, UICallbackError error);
	public void recognizedContacts(UICallbackError prepareRecognizeError, AcNlpRecognitionResult result);
	public void recognizedDevices(UICallbackError prepareRecognizeError, String commandError);
	public void recognizedDynamic(UICallbackError prepareRecognizeError, AcNlpRecognitionResult result);
}
