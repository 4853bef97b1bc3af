/*
 * Drives one video channel through its life. The engine is set up for sending and receiving, and a
 * second start is refused while the only channel is busy. A stop frees that channel for reuse.
 * Camera choice fails until ShadowCamera has a back and a front camera. Connecting the camera to a
 * preview layout and then disconnecting it moves the channel's RTP send state from CAMERA to
 * STATIC, and stop and deinit end the run.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.Camera;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING;
import com.oblezo.android.infra.AndroidAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * A video call's channel through VideoEngine and VideoEngineACAdapter, on the video engine
 * stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEngineTest {

	@Test
	public void createsStartsAndStopsAVideoChannelAndItsCamera() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		VideoCodec h264 = new VideoCodec(VideoCodec.CODEC_MIME.H264, VideoCodec.CODEC_RESOLUTION.MEDIUM);
		// Both init and the later stop and deinit calls report success as 0.
		assertEquals(0, VideoEngine.init(app, VideoEngine.CHANNEL_SENDRECV));

		int channel = VideoEngine.startChannel("127.0.0.1", 40002, 40000, h264, h264);
		assertTrue(channel >= 0);
		assertTrue(VideoEngine.isVideoStarted());
		assertEquals(VideoChannel.RtpSendState.NOT_STARTED, VideoEngine.getRtpSendState(channel));
		// A second start on other ports returns -1 while the first channel runs, so this engine
		// holds a single channel at a time.
		assertEquals("the one channel is taken", -1, VideoEngine.startChannel("127.0.0.1", 40006, 40004, h264, h264));

		assertEquals(0, VideoEngine.stopChannel(channel));
		assertFalse(VideoEngine.isVideoStarted());
		// After the stop the same call succeeds and returns the same channel number, so the freed
		// slot is reused.
		assertEquals("free again", channel, VideoEngine.startChannel("127.0.0.1", 40006, 40004, h264, h264));

		// a camera: none on the device at first, then a back and a front one
		try {
			// With no CameraInfo registered, choosing a camera throws VideoEngineACException
			// carrying NO_CAMERA_FOUND instead of returning an error code.
			VideoEngineACAdapter.setCamera(channel, ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT);
			fail("the device has no camera");
		} catch (VideoEngineACException e) {
			assertEquals(VideoEngineACException.ErrorCode.NO_CAMERA_FOUND, e.getErrorCode());
		}

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		// The front camera is registered second, at id 1, so the choice below has to go by facing
		// and not by the first id.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);

		VideoEngine.setCamera(channel, ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT);
		LinearLayout preview = new LinearLayout(app);
		// Connecting puts the camera's preview into the layout as its single child and sets the
		// send state to CAMERA.
		VideoEngine.connectCameraToView(app, channel, preview, false, VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED);
		assertEquals(VideoChannel.RtpSendState.CAMERA, VideoEngine.getRtpSendState(channel));
		assertEquals(1, preview.getChildCount());

		// Disconnecting removes that child; the state turns STATIC, not NOT_STARTED, because the
		// channel itself is still running.
		assertEquals(0, VideoEngine.disconnectCameraFromView(channel, preview));
		assertEquals(VideoChannel.RtpSendState.STATIC, VideoEngine.getRtpSendState(channel));
		assertEquals(0, preview.getChildCount());

		assertEquals(0, VideoEngine.stopChannel(channel));
		assertEquals(VideoChannel.RtpSendState.NOT_STARTED, VideoEngine.getRtpSendState(channel));
		assertFalse(VideoEngine.isVideoStarted());
		// For an unknown channel stopChannel returns the ordinal of CHANNEL_NOT_FOUND, so its
		// errors come back as int codes and not as exceptions.
		assertEquals(VideoEngineACException.ErrorCode.CHANNEL_NOT_FOUND.ordinal(), VideoEngine.stopChannel(channel + 100));
		assertEquals(0, VideoEngine.deinit());
	}
}
