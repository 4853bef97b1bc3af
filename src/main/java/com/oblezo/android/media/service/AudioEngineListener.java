/*
 * Single-method callback with no arguments, so the listener learns only that the connection is up.
 */
package com.oblezo.android.media.service;

/**
 * Told when AudioEngineConnection has connected to the audio engine service.
 */
public interface AudioEngineListener {
	void onServiceStart();
}
