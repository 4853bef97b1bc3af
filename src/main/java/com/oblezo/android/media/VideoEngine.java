package com.oblezo.android.media;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * Static facade that routes every call to the adapter chosen by the engine type. AC is the only
 * type at present.
 */
public class VideoEngine {

	private static final String TAG = "VideoEngine";
		
	/**
	 * Adding a type requires a new case in every method. Otherwise those methods throw
	 * IllegalStateException.
	 */
	public enum VeType {
		AC,
	}

	public enum VideoStateByUser {
		OPTION_ENABLED_USER_ENABLED,
		OPTION_ENABLED_USER_DISABLED,
		OPTION_DISABLED,
		VideoStateByUser		
	}

	private static VeType	type = VeType.AC;
	
    /**
     * Set Video-Engine type.
     * @param value
     */	
	public static void setVeType(VeType value) {
		type = value;

		Log.i(TAG, "Video Engine type set to " + type);	
	}
	
	
	public static VeType getVeType() {
		return type;
	}
	
	
	public static final int CHANNEL_SEND		= 1;
	public static final int CHANNEL_RECEIVE		= 2;
	public static final int CHANNEL_SENDRECV	= 3;
	
	
	/**
	 * Init Video-Engine
	 * @return 0 on success, otherwise the ordinal of the error code
	 */

	static public int init(Context ctx, int channelType) {
		Log.d(TAG, "--->>> " + "VideoEngine.init");
				
		try {
			switch (type) {
			case AC:
				VideoEngineACAdapter.init(ctx, channelType);
				break;
				
			default:
				throw new IllegalStateException("Unknown Video Engine type! " + type);
			}
		} catch (VideoEngineACException e) {
			return e.getErrorCode().ordinal();
		}
		
		return 0; 
	}
	
	/**
	 * Deinit (deinstalls) the Video-Engine 
	 * @return 0 on success, otherwise the ordinal of the error code
	 */

	static public int deinit() {
		Log.d(TAG, "--->>> " + "VideoEngine.deinit");

		try {
			switch (type) {
			case AC:
				VideoEngineACAdapter.terminate();
				break;
				
			default:
				throw new IllegalStateException("Unknown Video Engine type! " + type);
			}
		} catch (VideoEngineACException e) {
			return e.getErrorCode().ordinal();
		}
		
		return 0; 
	}
	

	/**
	 * Enables/disables NACK
	 */
	
	static public void SetNACKStatus(int channelId, boolean nack) {
		Log.d(TAG, "--->>> " + "VideoEngine.deinit");

		switch (type) {
		case AC:
			VideoEngineACAdapter.SetNACKStatus(channelId, nack);
			return;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);

	}

	/**
	 * Start video channel(s) to connect video with SIP session 
	 * @param remoteHost - the IP address of remote side to send video to
	 * @param remotePort - the port number of remote side to send video to
	 * @param localPort - the port number of local side to receive video from remote side
	 * @param receiveCodec - the video codec to receive with
	 * @param sendCodec - the video codec to send with
	 * @return channel ID or -1 on error. Remember returned channel ID - you will need it to identify channel for other operations on it.
	 */

	static public int startChannel(String remoteHost, int remotePort, int localPort, VideoCodec receiveCodec, VideoCodec sendCodec) {
		Log.d(TAG, "--->>> " + "VideoEngine.startChannel: " + 
				" remoteHost=" + remoteHost + 
				" remotePort=" + remotePort + 
				" localPort=" + localPort + 
				" sendCodec=" + sendCodec.getCodecMime() +
				" sendPt=" + sendCodec.getVideoPt());
		
		try {
			switch (type) {
			// The return value is passed through from the adapter, and -1 is kept for adapter
			// exceptions.
			case AC:
				return VideoEngineACAdapter.startChannel(remoteHost, remotePort, localPort, receiveCodec, sendCodec);
			}
		} catch (VideoEngineACException e) {
			Log.e(TAG, "Can't start the channel: " + e.getErrorDescription());
			return -1;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}
	
	/**
	 * Stop the video channel
	 * @param channelId - the ID of the video channel to stop, returned from startChannel.
	 * @return 0 on success, otherwise the ordinal of the error code
	 */
	
	static public int stopChannel(int channelId) {
		Log.d(TAG, "--->>> " + "VideoEngine.stopChannel " + channelId);
				
		try {
			switch (type) {
			case AC:
				VideoEngineACAdapter.stopChannel(channelId);
				break;
				
			default:
				throw new IllegalStateException("Unknown Video Engine type! " + type);
			}
		} catch (VideoEngineACException e) {
			return e.getErrorCode().ordinal();
		}
		
		return 0; 
	}

	
	/**
	 * Select video capture device (camera)
	 * @param channelId - the ID of the video channel to set capture device for.
	 * @param acmve_facing - ACMVE_VIDEO_CAPTURE_FACING with video capture device (camera) front or back
	 */
	
	public static void setCamera(int channelId, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING acmve_facing) {
		switch (type) {
		
		case AC:
			try {
				VideoEngineACAdapter.setCamera(channelId, acmve_facing);
			} catch (VideoEngineACException e) {
				Log.e(TAG, "Oops: setCamera: ", e);
			}
			
			break;
		
		default:
			throw new IllegalStateException("Unknown Video Engine type! " + type);
		}
	}
	
	/**
	 * Enables/disables NACK
	 */
	

	public static void setNACKStatus(int channelId, boolean enableNack) {
		switch (type) {
		
		case AC:
			try {
				VideoEngineACAdapter.setNACKStatus(channelId, enableNack);
			} catch (VideoEngineACException e) {
				Log.e(TAG, "Oops: setCamera: ", e);
			}
			
			break;
		
		default:
			throw new IllegalStateException("Unknown Video Engine type! " + type);
		}
	}

	
	/**
	 * Return a list of supported video codec
	 */
	public static List<VideoCodec> getSupportedCodecList() {
		switch (type) {
		case AC:
			return VideoEngineACAdapter.getSupportedCodecList();
			}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
		
	}

	
	/**
	 * Connects video of the camera and local preview to video view
	 * @param channelId - the ID of the video channel, returned from startChannel.
	 * @param linearLayout - layout to show local preview video in
	 * @return result of the adapter, or -1 on error
	 */
	static public int connectCameraToView(Context ctx, int channelId, LinearLayout linearLayout,
			boolean externalTransport, VideoStateByUser videoStateByUser) {
		
		try {
			switch (type) {
			case AC:
				return VideoEngineACAdapter.connectCameraToView(ctx, channelId, linearLayout, externalTransport, videoStateByUser);
			}
		} catch (VideoEngineACException e) {
			Log.e(TAG, "Can't connectCameraToView: " + e.getErrorDescription());
			return -1;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}

	
	/**
	 * Return current state, if the video is started or not
	 */
	static public boolean isVideoStarted() {
		switch (type) {
		case AC:
			return VideoEngineACAdapter.isVideoStarted();
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}
	
	
	/**
	 * Connects remote video stream to video view.
	 * Call connectRemoteStreamToView() to connect, and disconnectRemoteStreamFromView() to disconnect then.
	 * @param channelId - the ID of the video channel, returned from startChannel.
	 * @param linearLayout - layout to show remote video stream in
	 */
	static public void connectRemoteStreamToView(Context ctx, int channelId, LinearLayout linearLayout) {
		switch (type) {
		case AC:
			VideoEngineACAdapter.connectRemoteStreamToView(ctx, channelId, linearLayout);
			return;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}
	
	
	/**
	 * Disconnects remote video stream from view.
	 * Call disconnectRemoteStreamFromView() to disconnect video stream from view, and connectRemoteStreamToView() to re-connect it then.
	 * @param channelId - the ID of the video channel, returned from startChannel.
	 * @param linearLayout - layout showing the remote stream. Supply same layout as for connect.
	 */
	static public void disconnectRemoteStreamFromView(int channelId, LinearLayout linearLayout) {
		switch (type) {
		case AC:
			VideoEngineACAdapter.disconnectRemoteStreamFromView(channelId, linearLayout);
			return;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}
	
	
	/**
	 * Return RTP sending state
	 * @return the RTP send state, or ERROR on failure
	 */
	static public VideoChannel.RtpSendState getRtpSendState(int channelId) {
		try {
			switch (type) {
			case AC:
				return VideoEngineACAdapter.getRtpSendState(channelId);				
			}
		} catch (VideoEngineACException e) {
			Log.e(TAG, "Can't getRtpSendState: " + e.getErrorDescription());
			return VideoChannel.RtpSendState.ERROR;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}


	/**
	 * Disconnects camera (with local preview) from video view.
	 * Call disconnectCameraFromView() to disconnect, and connectCameraToView() to re-connect then.
	 * @param channelId - the ID of the video channel, returned from startChannel.
	 * @param parentLayout - layout showing local preview video. Supply same layout as for connect.
	 * @return result of the adapter, or -1 on error
	 */
	static public int disconnectCameraFromView(int channelId, LinearLayout parentLayout) {
		try {
			switch (type) {
			case AC:
				return VideoEngineACAdapter.disconnectCameraFromView(channelId, parentLayout);
			}
		} catch (VideoEngineACException e) {
			Log.e(TAG, "Can't disconnectCameraFromView: " + e.getErrorDescription());
			return -1;
		}
		
		throw new IllegalStateException("Unknown Video Engine type! " + type);
	}

	
	/**
	 * Matching ignores case, so "h264" maps to H264. A null mime throws NullPointerException, and
	 * any other name throws IllegalArgumentException.
	 */
	public static VideoCodec.CODEC_MIME getCodecIndex(String mime) {

		if (mime.equalsIgnoreCase("H264")) {
		
			return VideoCodec.CODEC_MIME.H264;
		}

		if (mime.equalsIgnoreCase("VP8")) {
			
			return VideoCodec.CODEC_MIME.VP8;
		}
		
		throw new IllegalArgumentException("Unknown codec for mime name: " + mime);
		
	}
	
	/**
	 * Returns the upper-case name, which matches the enum constant, so passing the result to
	 * getCodecIndex gives back the same value.
	 */
	public static String getMime(VideoCodec.CODEC_MIME codecIndex) {

		switch (codecIndex) {
		case H264:
			return "H264";

		case VP8:
			return "VP8";

		default:
			break;
		}
		
		throw new IllegalArgumentException("Unknown mime for codec index: " + codecIndex);
	}
}
