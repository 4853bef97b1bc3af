/*
 * Wraps a numeric audio engine error code in a checked exception, so callers have to handle engine
 * failures; the message is built once, at construction.
 */
package com.oblezo.android.media;

import com.ixlator.android.media.AudioEngineAC;

/**
 * Thrown when a call to the IxlaTor Audio Engine returns an error code; the message names the code
 * and its meaning.
 */
public class AudioEngineACException extends Exception {

	private static final long serialVersionUID = 1L;

	public AudioEngineACException(int code) {
		super("AC Audio Engine error " + code + ": " + AudioEngineAC.ErrorCodeToString(code));
	}
}
