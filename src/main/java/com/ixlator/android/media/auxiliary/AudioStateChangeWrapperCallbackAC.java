package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive audio state changes; register it through
 * AcmveApi.registerAudioStateChangeWrapperCallback.
 */
public interface AudioStateChangeWrapperCallbackAC {

    /**
     * Indicates to Audio Engine for Audio State Change
     *
     * @param state
     * 		audio state 
     */
	void AudioStateChangeWrapperCallback(int state);
}
