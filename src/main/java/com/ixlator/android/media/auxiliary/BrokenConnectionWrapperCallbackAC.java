package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to hear that a channel stopped receiving RTP; register it through
 * AcmveApi.registerBrokenConnectionWrapperCallback after setBrokenConnection.
 */
public interface BrokenConnectionWrapperCallbackAC {

    /**
     * @param channelId
     * 		the channel that stopped receiving
     * @param type
     * 		0 when the configured timeout passed without RTP
     * @param time
     * 		seconds since the last received packet
     */
	void BrokenConnectionWrapperCallback(int channelId, int type, int time);
}
