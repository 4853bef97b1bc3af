package com.oblezo.android.media;

/**
 * Told when the engine reports that a channel stopped receiving RTP.
 */
public interface RTPChannelNotActive {

	/**
	 * @param channelId the channel that stopped receiving
	 * @param timeout true when the configured RTP timeout passed without packets
	 */
	void channelNotActive(int channelId, boolean timeout);
}
