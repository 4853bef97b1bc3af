/*
 * Video session that maps negotiated UsingCodec data onto VideoCodec send and receive settings and
 * asks VideoEngine to start a channel with them. start resolves a codec for each direction from
 * VideoCodecList, copying an H.264 profile level from the local or remote fmtp, then stores the
 * returned channel number in the inherited channel field. close and stop pass that number to
 * VideoEngine.stopChannel.
 */
package com.oblezo.android.media;

import android.view.SurfaceView;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

import java.util.ArrayList;

public class VideoRTPSession extends RTPSession {

	private static final String TAG = "VideoRTPSession";
	/**
	 * Front camera unless setVideoDirection is called.
	 */
	private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
	public UsingCodec outCodec;

    public static boolean videoInCall;

	@Override()
	public void init() {
		Log.d("VideoRTPSession", "init VideoRTPSession");
		rtpSessionType = RTPSessionType.VIDEO;

	}

	@Override
	public void close(final boolean fatal) {
	    VideoEngine.stopChannel(channel);
	}

	public void setVideoDirection(
			CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing
			) {
		this.facing = facing;
	}

	public void start(SurfaceView localView, SurfaceView remoteView) {
	}
	
	@Override
	public void start(UsingCodec out, UsingCodec in, final UsingCodec dtmf,
			final boolean dtmfInBand, final String sipCallId) {

        // Stored before the channel starts, so it is set even when startChannel fails.
        this.outCodec = out;
		Log.d("VideoRTPSession", "start VideoRTPSession");

		VideoCodec sendCodec = getSendCodec(out);
		// Both directions are resolved from out; send takes its local fmtp and receive its remote
		// fmtp.
		VideoCodec receiveCodec = getReceiveCodec(out);
		Log.d("VideoRTPSession", "--->>> Calling startChannel for Video with " + out.toString());

        channel = VideoEngine.startChannel(out.getRemoteHost(), out.getRemotePort(), out.getLocalPort(), receiveCodec, sendCodec);
        Log.d("VideoRTPSession", "--->>> Channel " + channel + " started");

        // On -1 the session stops channels 0 and 1 and tries once more; a second -1 is only
        // logged.
        if (channel==-1){
            Log.e(TAG, "startChannel returned -1, close channel and retry");
            VideoEngine.stopChannel(0);
            VideoEngine.stopChannel(1);
            channel = VideoEngine.startChannel(out.getRemoteHost(), out.getRemotePort(), out.getLocalPort(), receiveCodec, sendCodec);
            Log.d("VideoRTPSession", "--->>> Channel " + channel + " started");
        }

		if (channel == -1) {
			Log.e("VideoRTPSession", "start channel failed");
		}

	}

	/**
	 * Returns the first available codec whose mime matches, or null if the mime lookup throws or
	 * nothing matches; for H264 the profile level is written onto the returned object.
	 */
	private VideoCodec getSendCodec(UsingCodec codec) {

		VideoCodec.CODEC_MIME codecMime = null;

		try {
			codecMime = VideoEngine.getCodecIndex(codec.getMime());
		} catch (Exception e) {
			Log.e(TAG, "Could not get codex index", e);
			return null;
		}

		ArrayList<VideoCodec> codecs = VideoCodecList.getInstance().getAvailableCodecs();

        for (VideoCodec anotCodex : codecs) {
            Log.d("VideoRTPSession","codec: "+anotCodex.toString());
        }

		for (VideoCodec tempCodec : codecs) {
			if ( tempCodec.getCodecMime() == codecMime ) {

				if ( codecMime == VideoCodec.CODEC_MIME.H264 ) {
					// For H264 codec we update the profile-level from the local fmtp
					String localFmtp = codec.getLocalFmtp();
					Log.d("VideoRTPSession", "localFmtp: " + localFmtp);
					updateH264Codec(localFmtp, tempCodec);
				}
                Log.d("VideoRTPSession", "codec returned: " + tempCodec.toString());
				return tempCodec;
			}
		}

		return null;
	}

	/**
	 * Same lookup as getSendCodec, except that H264 takes its profile level from the remote fmtp.
	 */
	private VideoCodec getReceiveCodec(UsingCodec codec) {

		VideoCodec.CODEC_MIME codecMime = null;

		try {
			codecMime = VideoEngine.getCodecIndex(codec.getMime());
		} catch (Exception e) {
			Log.e(TAG, "Could not get codex index", e);
			return null;
		}

		ArrayList<VideoCodec> codecs = VideoCodecList.getInstance().getAvailableCodecs();

        for (VideoCodec anotCodex : codecs) {
            Log.d("VideoRTPSession","codec: "+anotCodex.toString());
        }

		for (VideoCodec tempCodec : codecs) {
			if ( tempCodec.getCodecMime() == codecMime ) {

				if ( codecMime == VideoCodec.CODEC_MIME.H264 ) {

					String remoteFmtp = codec.getRemoteFmtp();
					Log.d("VideoRTPSession", "remoteFmtp: " + remoteFmtp);
					updateH264Codec(remoteFmtp, tempCodec);
				}

                Log.d("VideoRTPSession", "codec returned: " + tempCodec.toString());
				return tempCodec;
			}
		}

		return null;

	}

	private void updateH264Codec(String fmtpStr, VideoCodec codec) {

		if ( fmtpStr == null ) {
			Log.d("VideoRTPSession", "fmtp is null");
			return;
		}

		if ( fmtpStr.contains("profile-level-id=") ) {

			// Only the key text is removed and the rest stays: "profile-level-id=abc" gives "abc",
			// while "a;profile-level-id=x" gives "a;x".
			String profileLevelStr = fmtpStr.replace("profile-level-id=", "");
			Log.d("VideoRTPSession", "profileLevelId: " + profileLevelStr);
			codec.setProfileLevel(profileLevelStr);
		} else {
			Log.d("VideoRTPSession", "fmtp is:" + fmtpStr);
		}

	}

	@Override
	public void setMute(boolean isMute) {
		
	}

	@Override
	public void sendDtmf(int dtmf, int lengthMS) {
		
	}

	public void stop() {
		
		// -1 marks a channel that never started, so stop skips the engine; close calls stopChannel
		// without this check.
		if ( channel == -1 ) {
			return;
		}
		
		VideoEngine.stopChannel(channel);		
	}
}
