/*
 * Wraps one lazily created AcmveVideoApi behind static methods that manage video channels, cameras
 * and render views. init creates the engine and one channel record in CREATED state in the shared
 * channels list. startChannel takes the first CREATED record, configures codecs and ports, starts
 * receiving and sending, and marks it STARTED; stopChannel returns it to CREATED, and terminate
 * deletes every listed channel. setCamera allocates a capture device for a channel.
 * connectCameraToView starts that device with a local preview and switches RTP sending between
 * camera and static frame under VideoChannel.syncRtpSendObject, and disconnectCameraFromView
 * reverses this. Several methods throw NOT_INITIALIZED when called before init.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ixlator.android.media.AcmveVideoApi;
import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING;
import com.oblezo.android.media.VideoChannel.ChannelState;
import com.oblezo.android.media.VideoChannel.RtpSendState;
import com.oblezo.android.media.VideoEngineACException.ErrorCode;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.videoengine.ViERenderer;
import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * Static facade over one AcmveVideoApi instance; every VideoChannel it creates lives in the
 * channels list, which only terminate clears, so repeated init calls keep adding channels.
 */
public class VideoEngineACAdapter {

	/**
	 * Log tag for return-code errors and capture-device lookup messages; most other logging here
	 * uses a separate tag.
	 */
	private static final String TAG = "MV2ACVideo";
	/**
	 * Null until the first init, which builds it from the application context. Later init calls
	 * reuse it, and terminate does not reset it.
	 */
	private static AcmveVideoApi acmveVideoApi;
	/**
	 * Taken by setNACKStatus, terminate and stopChannel only; the other methods use the engine and
	 * the channels list without it.
	 */
	private static Object lock = new Object();
	/**
	 * One record per channel created by init, in creation order. Lookups by number or by state
	 * scan this list from the front.
	 */
	private static ArrayList<VideoChannel> channels = new ArrayList<VideoChannel>();

	/**
	 * Holds the preview view from the last connectCameraToView whatever the channel;
	 * disconnectCameraFromView removes it from its layout and nulls it.
	 */
	public static SurfaceView localSurfaceView;
	public static SurfaceView remoteSurfaceView;

	/**
	 * getSupportedCodecList hands out shallow clones of this list, so callers cannot add to or
	 * remove from it through the result.
	 */
	public static ArrayList<VideoCodec> receiveCodecList = new ArrayList<VideoCodec>();

	/**
	 * 1. Check the return code of PC video methods.
	 * 2. If it's not 0, it's a failure.
	 * 3. If methods has return code (no void) simply check through the return code.
	 * @param retCode
	 * @throws VideoEngineACException
	 */
	private static void checkIxlaTorReturnCode(int retCode) throws VideoEngineACException {
		// Any nonzero code, positive or negative, becomes UNKNOWN_ERROR, so the engine's specific
		// code survives only in the log.
		if (retCode != 0) {
			Log.e(TAG, "Got error code " + retCode + " from call to AC Video Engine");
			throw new VideoEngineACException(ErrorCode.UNKNOWN_ERROR);
		}
	}

    /**
     * Calls the engine directly, without the null check, lock or return-code check that
     * setNACKStatus adds; before init this throws NullPointerException.
     */
    public static void SetNACKStatus(int channel, boolean enable){
        acmveVideoApi.SetNACKStatus(channel, enable);
    }

	/**
	 * Init should be called before any other methods in this class.
	 * Creates a single video channel.
	 * @throws VideoEngineACException - in case no channels were requested
	 */
	public static void init(Context context, int numOfChannels) throws VideoEngineACException {

		// Only the sign matters: numOfChannels of 1 or 5 both create one channel below.
		if ( numOfChannels < 1 ) {
			throw new VideoEngineACException(ErrorCode.NO_CHANNELS_PROVIDED);
		}

		// The engine object is reused across init calls, but Init runs on every call and its
		// result is only logged.
		if ( acmveVideoApi == null ) {
			acmveVideoApi = new AcmveVideoApi(context.getApplicationContext());
		}

		int ret = acmveVideoApi.Init();
		Log.d("BBB", "Init = " + ret);
		// Codec names are read into a local array for logging and are not kept after init returns.
		String [] mVideoCodecsStrings = new String[ acmveVideoApi.NumberOfCodecs() ];

		for (int i = 0; i < mVideoCodecsStrings.length; i++) {
			mVideoCodecsStrings[i] = acmveVideoApi.GetCodec(i);
			Log.d("BBB", "mVideoCodecsStrings = " + mVideoCodecsStrings[i] + "\r\n");
		}

		// The engine's channel number is stored unchecked. Each init call appends another CREATED
		// record, so two init calls leave two free channels for startChannel.
		int channelInt = acmveVideoApi.CreateChannel();
		Log.d("BBB", "channelInt = " + channelInt);
		VideoChannel videoChannel = new VideoChannel();
		videoChannel.channel = channelInt;
		videoChannel.channelState = ChannelState.CREATED;
		channels.add(videoChannel);
	}

	public static void setNACKStatus(int channel, boolean enable) throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

		synchronized (lock) {
			// The lock serializes this call with terminate and stopChannel; a nonzero engine
			// result is thrown as UNKNOWN_ERROR.
			checkIxlaTorReturnCode(acmveVideoApi.SetNACKStatus(channel, enable));
		}
	}

	/**
	 * Terminate should be called when the PC Video engine is no longer needed
	 * This method will call the PC Video engine' terminate in case it was properly
	 * initialized.
	 * @throws VideoEngineACException - in case PC Video is not initialized or termination failed.
	 */
	public static void terminate() throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

		// Channels are deleted before Terminate, under the same lock stopChannel uses. Only
		// Terminate's result is checked, and the channel list is emptied once they are deleted.
		synchronized (lock) {
			for ( VideoChannel videoChannel : channels ) {
				acmveVideoApi.DeleteChannel(videoChannel.channel);
			}
			channels.clear();

			// acmveVideoApi stays set afterwards, so a later init reuses this object and calls
			// Init on it again.
			checkIxlaTorReturnCode(acmveVideoApi.Terminate());
		}

	}

	/**
	 * Start channel by initializing all the relevant parameters
	 * @param host - remote host
	 * @param receivePort - remote port
	 * @param sendPort - local port
	 * @param receiveCodec - codec used for receiving
	 * @param sendCodec - codec used for sending
	 * @return channel number
	 * @throws VideoEngineACException
	 */
	public static int startChannel(
			String host,
			int receivePort,
			int sendPort,
			VideoCodec receiveCodec,
			VideoCodec sendCodec) throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

		// Takes the first record still in CREATED state; throws NO_CHANNEL_AVAILABLE when every
		// record is STARTED or the list is empty.
		VideoChannel videoChannel = getFreeChannel();
		int ret;

		Log.d("BBB", "--------------------------------------");
		Log.d("BBB", "Remote Port = " + receivePort);
		Log.d("BBB", "Local Port = " + sendPort);
		Log.d("BBB", "videoChannel.channel = " + videoChannel.channel);
		Log.d("BBB", "--------------------------------------");

		Log.d("BBB", "Calling set receive codec: pt = " + receiveCodec.getVideoPt());
		// Engine results in this sequence are only logged, so the method reaches STARTED whatever
		// they were.
		ret = acmveVideoApi.SetReceiveCodec(
				videoChannel.channel, 
				receiveCodec.getVideoPt(),
				receiveCodec.getCodecNumber(), 
				receiveCodec.targetBitrate,
				receiveCodec.maxBitrate,
				receiveCodec.width,
				receiveCodec.height,
				receiveCodec.maxFramerate);
        Log.d("BBB", "SetReceiveCodec =  "+ret);

        Log.d("BBB", "Calling set sendCodec codec: pt = "+sendCodec.getVideoPt());
		ret = acmveVideoApi.SetSendCodec(
				videoChannel.channel, 
				sendCodec.getVideoPt(),
                sendCodec.getCodecNumber(), 
				sendCodec.targetBitrate,
				sendCodec.maxBitrate,
				sendCodec.width,
				sendCodec.height,
				sendCodec.maxFramerate);
        Log.d("BBB", "SetSendCodec = " + ret);

        if (sendCodec.getCodecNumber()!=0){
            sendCodec.getCodecNumber();
        }

		// Per the javadoc, sendPort is the local port, so the channel listens on it; receivePort
		// is the remote port used as the send destination below.
		ret = acmveVideoApi.SetLocalReceiver(videoChannel.channel, sendPort);
		Log.d("BBB", "SetLocalReceiver ret =  " + ret);
		// Receiving starts before the send destination is set and sending begins.
		ret = acmveVideoApi.StartReceive(videoChannel.channel);
		Log.d("BBB", "StartReceive ret =  " + ret);

		ret = acmveVideoApi.SetSendDestination(videoChannel.channel, host, receivePort);
		Log.d("BBB", "SetSendDestination ret =  " + ret);
		ret = acmveVideoApi.StartSend(videoChannel.channel);
		Log.d("BBB", "StartSend ret =  " + ret);

		// NACK is switched off for each channel this method starts; setNACKStatus can change it
		// afterwards.
		ret = acmveVideoApi.SetNACKStatus(videoChannel.channel, false);
		Log.d("BBB", "SetNACKStatus ret =  " + ret);

		videoChannel.channelState = ChannelState.STARTED;

		// The engine's channel number is what callers pass to every per-channel method in this
		// class.
		return videoChannel.channel;
	}

	public static void setCamera(
			int channel,
			ACMVE_VIDEO_CAPTURE_FACING facing
			) throws VideoEngineACException {

		// The device index is resolved before the channel lookup, so before init this throws
		// NOT_INITIALIZED rather than CHANNEL_NOT_FOUND.
		int listNumber = getCaptureDeviceId(facing);

		VideoChannel videoChannel = getChannel(channel);
		Log.d("BBB", "listNumber = " + listNumber);
		// The allocated id is stored on the channel record, and connectCameraToView, setLandscape
		// and disconnectCameraFromView pass it to the engine.
		videoChannel.captureDeviceId = acmveVideoApi.AllocateCaptureDevice(listNumber);
		Log.d("BBB", "captureDeviceId = " + videoChannel.captureDeviceId);

		// A non-positive capture device id is treated as an allocation failure
		if ( videoChannel.captureDeviceId <= 0) {
			throw new VideoEngineACException(ErrorCode.NO_CAMERA_FOUND);
		}

		// facing is recorded only after a successful allocation; connectCameraToView reads it to
		// choose which camera orientation to query.
		videoChannel.facing = facing;
	}

	public static int connectCameraToView(Context context,
			int channelInt,
			LinearLayout localLayout,
			boolean isomPC, VideoEngine.VideoStateByUser user) throws VideoEngineACException {

		VideoChannel videoChannel = getChannel(channelInt);

		// -1 is the value disconnectCameraFromView leaves after releasing the device, so a channel
		// needs setCamera again before this succeeds.
		if ( videoChannel.captureDeviceId == -1 ) {
			throw new VideoEngineACException(ErrorCode.NO_CAMERA_FOUND);
		}

		// Order: attach the device to the channel, create the local preview surface and give its
		// holder to the capture code, then start capture; results are only logged.
		int ret = acmveVideoApi.ConnectCaptureDevice(videoChannel.captureDeviceId, channelInt);
		Log.d("BBB", "ConnectCaptureDevice local ret =  " + ret);

		localSurfaceView = ViERenderer.CreateLocalRenderer(context);
		VideoCaptureAndroid.setLocalPreview(localSurfaceView.getHolder());
		Log.d("BBB", "AddRenderer local ret =  " + ret);

		ret = acmveVideoApi.StartCapture(videoChannel.captureDeviceId);
		Log.d("BBB", "StartCapture local ret =  " + ret);


		// Orientation is queried with 1 for a front camera and 0 otherwise, and applied unchanged
		// as the device rotation; a reported 270 gives SetRotation(id, 270).
		boolean isFront = videoChannel.facing == ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT?true:false;
		int degreeInt = acmveVideoApi.GetCameraOrientation(isFront ? 1 : 0);
		acmveVideoApi.SetRotation(
				videoChannel.captureDeviceId,
				degreeInt);

		Log.d("BBB", "SetRotation ret =  " + ret+" rotation= "+degreeInt);

        // The view joins the layout after capture starts; disconnectCameraFromView removes the
        // same static view.
        localLayout.addView(localSurfaceView);

		// Send-state changes happen under VideoChannel.syncRtpSendObject, which stopChannel and
		// disconnectCameraFromView also take.
		synchronized (VideoChannel.syncRtpSendObject) {

			// Always false here, whereas disconnectCameraFromView reads this flag from a CMS
			// attribute.
			boolean needToStartStaticFrame = false;

			// Trace: STATIC or NOT_STARTED with the user enabled stops static frames and becomes
			// CAMERA; NOT_STARTED or CAMERA with the user not enabled starts static frames and
			// becomes STATIC; STATIC with the user not enabled, or CAMERA with the user enabled,
			// changes nothing.
			if ( videoChannel.rtpSendState == RtpSendState.STATIC ||
				 videoChannel.rtpSendState == RtpSendState.NOT_STARTED ) {

				if (user == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {

					ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
					Log.d("BBB", "StopSendStaticFrameOnChannel ret =  " + ret);

					videoChannel.rtpSendState = RtpSendState.CAMERA;
					// Both exits return -1 whatever the engine reported.
					return -1;
				}
			}

			if ( videoChannel.rtpSendState != RtpSendState.STATIC ) {
				if (user != VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
					ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, needToStartStaticFrame);
					Log.d("BBB", "StartSendStaticFrameOnChannel ret =  " + ret);

					videoChannel.rtpSendState = RtpSendState.STATIC;
				}
			}

		}

		return -1;
	}

	public static int disconnectCameraFromView(int channelInt, LinearLayout localLayout) throws VideoEngineACException {

		VideoChannel videoChannel = getChannel(channelInt);
		int ret;
        synchronized (VideoChannel.syncRtpSendObject) {
            // Only a channel in CAMERA state switches to static frames first; STATIC and
            // NOT_STARTED channels go straight to teardown below.
            if (videoChannel.rtpSendState == RtpSendState.CAMERA) {
                boolean needToStartStaticFrame = CmsAttributeWrapper.getInstance().
                        getBoolean(CmsCmmsAttribute.VIDEO_STATIC_FRAME_LAST_PICTURE);
                ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, needToStartStaticFrame);
                Log.d("BBB", "StartSendStaticFrameOnChannel ret =  " + ret);
                videoChannel.rtpSendState = RtpSendState.STATIC;

                try {
                    // Sleeps 200 ms after the switch and before capture stops, while still holding
                    // syncRtpSendObject; an interrupt is printed and teardown continues.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
		// Teardown runs the setup steps in reverse: stop capture, remove the renderer, disconnect,
		// release. Results are only logged, and the method returns the ReleaseCaptureDevice
		// result.
		ret = acmveVideoApi.StopCapture(videoChannel.captureDeviceId);
		Log.d("BBB", "StopCapture local = " + ret);
		ret = acmveVideoApi.RemoveRenderer(videoChannel.captureDeviceId);
		Log.d("BBB", "RemoveRenderer local = " + ret);
		ret = acmveVideoApi.DisconnectCaptureDevice(channelInt);
		Log.d("BBB", "DisconnectCaptureDevice local = " + ret);
		ret = acmveVideoApi.ReleaseCaptureDevice(videoChannel.captureDeviceId);
		Log.d("BBB", "ReleaseCaptureDevice local = " + ret);
		// Marks the record as having no device, so connectCameraToView throws NO_CAMERA_FOUND
		// until setCamera runs again.
		videoChannel.captureDeviceId = -1;

		localLayout.removeView(localSurfaceView);
		localSurfaceView = null;

		return ret;
	}

	/**
	 * Has no initialization or channel check; channelInt goes straight to the engine. The view
	 * lands in the static remoteSurfaceView, so only one remote view is tracked at a time.
	 */
	public static void connectRemoteStreamToView(Context context, int channelInt, LinearLayout remoteLayout) {

		int ret;
		remoteSurfaceView = ViERenderer.CreateRenderer(context, false);
		ret = acmveVideoApi.AddRenderer(channelInt, remoteSurfaceView);
		Log.d("BBB", "AddRenderer remote ret =  " + ret);

		remoteLayout.addView(remoteSurfaceView);

		// Rendering starts only after the view is attached to the layout.
		ret = acmveVideoApi.StartRender(channelInt);
		Log.d("BBB", "StartRender remote ret =  " + ret);
	}

	public static void disconnectRemoteStreamFromView(int channelInt, LinearLayout remoteLayout) {

		int ret;
		// Rendering stops before the renderer is removed, reversing connectRemoteStreamToView.
		ret = acmveVideoApi.StopRender(channelInt);
		Log.d("BBB", "StopRender remote = " + ret);
		ret = acmveVideoApi.RemoveRenderer(channelInt);
		Log.d("BBB", "RemoveRenderer remote= " + ret);

		remoteLayout.removeView(remoteSurfaceView);
		remoteSurfaceView = null;
	}

	/**
	 * Get camera info including names and IDs of all the PC capture devices
	 * @return String representation of camera info
	 * * @throws VideoEngineACException
	 */
	@SuppressWarnings("unused")
	public static String getCameraInfo() throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

		// Each device adds a "Camera <index>:<name>" line ended by CRLF; with no devices the loop
		// is skipped.
		int captureDevicesNum = acmveVideoApi.NumberOfCaptureDevices();

		StringBuilder stringBuilder = new StringBuilder();

		for ( int index = 0 ; index < captureDevicesNum ; index++ ) {
			String captureDeviceName = acmveVideoApi.GetCaptureDevice(index);
			stringBuilder.append("Camera " + index + ":" +captureDeviceName + "\r\n");
		}

		return stringBuilder.toString();
	}

    /**
     * Get a copy of the list of codecs PC can receive
     * @return
     */
    public static List<VideoCodec> getSupportedCodecList() {
        // ArrayList.clone copies the list but shares the VideoCodec objects, and the cast is
        // unchecked.
        return (List<VideoCodec>)receiveCodecList.clone();
    }

    /**
	 * Get the orientation of the given capture device, after verifying the channel exists
	 * @return orientation in degrees
     * * @throws VideoEngineACException
	 */
	@SuppressWarnings("unused")
	public static int getCameraOrientation(int channel, int captureDeviceID) throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

		// The lookup only validates the channel number (CHANNEL_NOT_FOUND); the orientation is
		// read for captureDeviceID as given, not for the channel's stored device.
		VideoChannel videoChannel = getChannel(channel);

		return acmveVideoApi.GetCameraOrientation(captureDeviceID);
	}

	/**
	 * Rotate the capture device of the given channel by 180 degrees
	 * 
	 * @param channel
	 * @throws VideoEngineACException
	 */
	public static void setLandscape(int channel)  throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

		VideoChannel videoChannel = getChannel(channel);

		// Uses the id stored by setCamera; after disconnectCameraFromView that id is -1 and is
		// passed unchanged.
		acmveVideoApi.SetRotation(videoChannel.captureDeviceId, 180);
	}

	private static int getCaptureDeviceId(ACMVE_VIDEO_CAPTURE_FACING facing) throws VideoEngineACException {

		if ( acmveVideoApi == null ) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}

        Log.d(TAG, "NumberOfCaptureDevices ");
        int captureDevicesNum = acmveVideoApi.NumberOfCaptureDevices();
        Log.d(TAG, "NumberOfCaptureDevices:  "+captureDevicesNum);
		for ( int index = 0 ; index < captureDevicesNum ; index++ ) {
            Log.d(TAG, "GetCaptureDevice ");
			String captureDeviceName = acmveVideoApi.GetCaptureDevice(index);
            Log.d(TAG, "captureDeviceName "+captureDeviceName);
            // The flag is true when a non-null name lacks "back". Trace with names "cam back" and
            // "cam front": BACK returns 0 and FRONT returns 1. A null name matches BACK.
            boolean isCaptureDeviceFacingBack = captureDeviceName!=null?!captureDeviceName.toLowerCase().contains("back"):false;

			if ( (facing == ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK) && !isCaptureDeviceFacingBack  ) {
				return index;
			}

			if ( (facing == ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT) && isCaptureDeviceFacingBack ) {
				return index;
			}
		}
        Log.d(TAG, "Did not find camera for : "+facing.toString());
		// With no match, index 0 is returned, so setCamera still tries to allocate the first
		// device.
		return 0;
	}

	/**
	 * A record counts as free while in CREATED state, which init and stopChannel set.
	 */
	private static VideoChannel getFreeChannel() throws VideoEngineACException {

		for ( VideoChannel videoChannelTmp : channels ) {
			if ( videoChannelTmp.channelState == ChannelState.CREATED ) {
				return videoChannelTmp;
			}
		}
		throw new VideoEngineACException(ErrorCode.NO_CHANNEL_AVAILABLE);
	}

	/**
	 * Matches on the engine channel number; an unknown number throws CHANNEL_NOT_FOUND.
	 */
	private static VideoChannel getChannel(int channel) throws VideoEngineACException {

		for ( VideoChannel videoChannelTmp : channels ) {
			if ( videoChannelTmp.channel == channel ) {
				return videoChannelTmp;
			}
		}
		throw new VideoEngineACException(ErrorCode.CHANNEL_NOT_FOUND);
	}

	/**
	 * True if any record is STARTED; reads the list without the lock.
	 */
	public static boolean isVideoStarted() {
		for ( VideoChannel videoChannelTmp : channels ) {
			if (videoChannelTmp.channelState == ChannelState.STARTED) {
				return true;
			}
		}
		return false;
	}

	public static RtpSendState getRtpSendState(int channelId) throws VideoEngineACException {
		VideoChannel videoChannel = getChannel(channelId);
		return videoChannel.rtpSendState;
	}

	public static void stopChannel(int channel)  throws VideoEngineACException {

		// Unlike the other methods, the lock is taken before the null check, so this also
		// serializes with terminate.
		synchronized (lock) {

			if ( acmveVideoApi == null ) {
				throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
			}

			int ret ;

			VideoChannel videoChannel = getChannel(channel);

			synchronized (VideoChannel.syncRtpSendObject) {
				// Static frames are stopped only if running, but the state resets to NOT_STARTED
				// in every case, so connectCameraToView later sees a fresh channel.
				if ( videoChannel.rtpSendState == RtpSendState.STATIC ) {
					ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
					Log.d("BBB", "StopSendStaticFrameOnChannel ret =  " + ret);
				}
                videoChannel.rtpSendState = RtpSendState.NOT_STARTED;
			}
			ret = acmveVideoApi.StopReceive(channel);
			Log.d("BBB", "StopReceive = " + ret);
			ret = acmveVideoApi.StopSend(channel);
			Log.d("BBB", "StopSend = " + ret);

			// CREATED makes the record available to getFreeChannel again; neither the engine
			// channel nor any capture device is released here.
			videoChannel.channelState = ChannelState.CREATED;
		}

	}

}
