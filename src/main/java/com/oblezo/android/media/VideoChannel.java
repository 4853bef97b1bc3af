/*
 * Mutable per-channel record whose fields start as "unassigned": channel -1, captureDeviceId -1,
 * state CREATED, send state NOT_STARTED, and facing null until a camera is set. Fields are public
 * and unsynchronized; only the shared static lock covers rtpSendState, and it is one lock for all
 * instances.
 */
package com.oblezo.android.media;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING;

/**
 * One channel of the video engine as VideoEngineACAdapter tracks it: its id, whether it is free or
 * started, its camera, and what it sends.
 */
public class VideoChannel {

	/**
	 * CREATED channels are free for startChannel; STARTED ones are sending and receiving.
	 */
	public enum ChannelState {
		CREATED,
		STARTED
	}

	/**
	 * What the channel sends over RTP: nothing yet, a static frame, or the camera. ERROR is what
	 * VideoEngine reports when the state cannot be read.
	 */
	public enum RtpSendState {
		NOT_STARTED,
		STATIC,
		CAMERA,
		ERROR
	}

	/**
	 * Guards rtpSendState changes of every channel.
	 */
	public static final Object syncRtpSendObject = new Object();

	/**
	 * -1 marks a record that is not yet bound to an engine channel id.
	 */
	public int channel = -1;
	public ChannelState channelState = ChannelState.CREATED;
	/**
	 * -1 while the channel has no capture device allocated.
	 */
	public int captureDeviceId = -1;
	public ACMVE_VIDEO_CAPTURE_FACING facing;
	public RtpSendState rtpSendState = RtpSendState.NOT_STARTED;
}
