/*
 * A callback interface with a single method; the availability flags arrive as short values, so
 * compare them with 1 instead of treating them as booleans.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to hear which audio routes are available; register it through
 * AcmveApi.registerAudioRoutesWrapperCallback. Each flag is 1 when the route is available, else 0.
 */
public interface AudioRoutesWrapperCallbackAC {

	void AudioRoutesWrapperCallback(short headsetAvailable, short speakerAvailable, short bluetoothAvailable, String bluetoothDeviceName);
}
