/*
 * Two outbound hooks, one for RTP and one for RTCP, each given the channel, the packet buffer and
 * its size in bytes.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to send a channel's RTP and RTCP itself; register it through
 * AcmveApi.RegisterExternalTransportWrapperCallback. Packets received by the application go back
 * through ReceivedRTPPacket and ReceivedRTCPPacket.
 */
public interface ExternalTransportWrapperCallbackAC {

	/**
	 * Carries media packets; control packets come through the RTCP method below.
	 */
	void SendPacketWrapperCallback(int channel, byte[] packet, int packetSizeInBytes);

	void SendRTCPPacketWrapperCallback(int channel, byte[] packet, int packetSizeInBytes);
}
