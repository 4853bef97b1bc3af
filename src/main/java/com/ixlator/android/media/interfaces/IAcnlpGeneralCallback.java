/*
 * Listener for list-set operations, told when one starts and when it finishes, with success flag
 * and result.
 */
package com.ixlator.android.media.interfaces;

import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;

public interface IAcnlpGeneralCallback {

	public enum LIST_SET_TYPE {
		PRIVATE,
		ENTERPRISE
	}

	public void listSetStarted(LIST_SET_TYPE type);
	public void listSetFinished(LIST_SET_TYPE type, boolean isSuccess, AcNlpListSetResult result);
}
