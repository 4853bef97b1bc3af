package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to hear that the engine moved audio to another route; register it
 * through AcmveApi.registerAudioRouteChangeWrapperCallback.
 */
public interface AudioRouteChangeWrapperCallbackAC {

    /**
     * @param audioRoute
     * 		the new route, an audioRouteState value (0 receiver, 1 speaker, 2 Bluetooth)
     */
	void AudioRouteChangeWrapperCallback(short audioRoute);
}
