package com.ixlator.android.media;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the video engine and its Java API (the engine is not part of this build). It keeps
 * the state VideoEngineACAdapter drives and reads back: initialisation, channels created and
 * deleted, their send and receive codecs, local receive port and send destination, whether they
 * receive, send and render, the static frame, and the capture devices allocated, connected and
 * capturing. Capture devices are the device's cameras as android.hardware.Camera reports them. No
 * video is captured, coded, sent or drawn.
 *
 * Calls return 0 on success and -1 on failure, as the engine does; CreateChannel and
 * AllocateCaptureDevice return the new id (capture device ids start at 1).
 */
public class AcmveVideoApi {

	/** The engine's codecs by number: VP8 is 0 and H264 is 2, as VideoCodec numbers them. */
	private static final String[] CODECS = {"VP8", "I420", "H264"};

	private boolean initialized;
	private int nextChannelId;
	private int nextCaptureId = 1;
	private final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private final Map<Integer, CaptureDevice> captureDevices = new HashMap<Integer, CaptureDevice>();

	private static final class Channel {
		int receivePt = -1, sendPt = -1;
		int sendCodecNumber = -1;
		int localPort = -1;
		String destinationHost;
		int destinationPort = -1;
		boolean receiving, sending, nack, rendering, staticFrame;
		SurfaceView renderer;
		int captureDevice = -1;
	}

	private static final class CaptureDevice {
		final int cameraIndex;
		boolean capturing;
		int rotation;

		CaptureDevice(int cameraIndex) {
			this.cameraIndex = cameraIndex;
		}
	}

	/**
	 * The engine works on the application context; this stand-in needs nothing from it.
	 */
	public AcmveVideoApi(Context context) {
	}

	public synchronized int Init() {
		initialized = true;
		return 0;
	}

	public synchronized int Terminate() {
		if (!initialized)
			return -1;
		channels.clear();
		captureDevices.clear();
		initialized = false;
		return 0;
	}

	public int NumberOfCodecs() {
		return CODECS.length;
	}

	public String GetCodec(int index) {
		return index >= 0 && index < CODECS.length ? CODECS[index] : null;
	}

	public synchronized int CreateChannel() {
		if (!initialized)
			return -1;
		int id = nextChannelId++;
		channels.put(id, new Channel());
		return id;
	}

	public synchronized int DeleteChannel(int channel) {
		return channels.remove(channel) != null ? 0 : -1;
	}

	public synchronized int SetNACKStatus(int channel, boolean enable) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.nack = enable;
		return 0;
	}

	public synchronized int SetReceiveCodec(int channel, int pt, int codecNumber, int targetBitrate, int maxBitrate,
			int width, int height, int maxFramerate) {
		Channel c = channels.get(channel);
		if (c == null || !validCodec(pt, codecNumber, targetBitrate, maxBitrate, width, height, maxFramerate))
			return -1;
		c.receivePt = pt;
		return 0;
	}

	public synchronized int SetSendCodec(int channel, int pt, int codecNumber, int targetBitrate, int maxBitrate,
			int width, int height, int maxFramerate) {
		Channel c = channels.get(channel);
		if (c == null || !validCodec(pt, codecNumber, targetBitrate, maxBitrate, width, height, maxFramerate))
			return -1;
		c.sendPt = pt;
		c.sendCodecNumber = codecNumber;
		return 0;
	}

	private static boolean validCodec(int pt, int codecNumber, int targetBitrate, int maxBitrate, int width, int height,
			int maxFramerate) {
		return pt >= 0 && pt <= 127 && codecNumber >= 0 && codecNumber < CODECS.length && targetBitrate > 0
				&& targetBitrate <= maxBitrate && width > 0 && height > 0 && maxFramerate > 0;
	}

	public synchronized int SetLocalReceiver(int channel, int port) {
		Channel c = channels.get(channel);
		if (c == null || c.receiving || port <= 0 || port > 65535)
			return -1;
		c.localPort = port;
		return 0;
	}

	public synchronized int StartReceive(int channel) {
		Channel c = channels.get(channel);
		if (c == null || c.localPort < 0 || c.receivePt < 0)
			return -1;
		c.receiving = true;
		return 0;
	}

	public synchronized int StopReceive(int channel) {
		Channel c = channels.get(channel);
		if (c == null || !c.receiving)
			return -1;
		c.receiving = false;
		return 0;
	}

	public synchronized int SetSendDestination(int channel, String host, int port) {
		Channel c = channels.get(channel);
		if (c == null || c.sending || host == null || port <= 0 || port > 65535)
			return -1;
		c.destinationHost = host;
		c.destinationPort = port;
		return 0;
	}

	public synchronized int StartSend(int channel) {
		Channel c = channels.get(channel);
		if (c == null || c.destinationHost == null || c.sendPt < 0)
			return -1;
		c.sending = true;
		return 0;
	}

	public synchronized int StopSend(int channel) {
		Channel c = channels.get(channel);
		if (c == null || !c.sending)
			return -1;
		c.sending = false;
		return 0;
	}

	public synchronized int StartSendStaticFrameOnChannel(int channel, boolean lastPicture) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.staticFrame = true;
		return 0;
	}

	public synchronized int StopSendStaticFrameOnChannel(int channel) {
		Channel c = channels.get(channel);
		if (c == null || !c.staticFrame)
			return -1;
		c.staticFrame = false;
		return 0;
	}

	// ---------------------------------------------------------------- capture devices

	public int NumberOfCaptureDevices() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * The camera's name in the engine's form, e.g. "Camera 1, Facing front, Orientation 270".
	 */
	public String GetCaptureDevice(int index) {
		if (index < 0 || index >= Camera.getNumberOfCameras())
			return null;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		return "Camera " + index + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
				+ ", Orientation " + info.orientation;
	}

	/**
	 * The mounting orientation in degrees of the first front (1) or back (0) camera, or -1 when
	 * there is none.
	 */
	public int GetCameraOrientation(int front) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == (front == 1))
				return info.orientation;
		}
		return -1;
	}

	public synchronized int AllocateCaptureDevice(int cameraIndex) {
		if (!initialized || cameraIndex < 0 || cameraIndex >= Camera.getNumberOfCameras())
			return -1;
		for (CaptureDevice device : captureDevices.values())
			if (device.cameraIndex == cameraIndex)
				return -1;
		int id = nextCaptureId++;
		captureDevices.put(id, new CaptureDevice(cameraIndex));
		return id;
	}

	public synchronized int ReleaseCaptureDevice(int captureId) {
		CaptureDevice device = captureDevices.get(captureId);
		if (device == null || device.capturing)
			return -1;
		captureDevices.remove(captureId);
		return 0;
	}

	public synchronized int ConnectCaptureDevice(int captureId, int channel) {
		Channel c = channels.get(channel);
		if (c == null || !captureDevices.containsKey(captureId))
			return -1;
		c.captureDevice = captureId;
		return 0;
	}

	public synchronized int DisconnectCaptureDevice(int channel) {
		Channel c = channels.get(channel);
		if (c == null || c.captureDevice < 0)
			return -1;
		c.captureDevice = -1;
		return 0;
	}

	public synchronized int StartCapture(int captureId) {
		CaptureDevice device = captureDevices.get(captureId);
		if (device == null)
			return -1;
		device.capturing = true;
		return 0;
	}

	public synchronized int StopCapture(int captureId) {
		CaptureDevice device = captureDevices.get(captureId);
		if (device == null || !device.capturing)
			return -1;
		device.capturing = false;
		return 0;
	}

	public synchronized int SetRotation(int captureId, int degrees) {
		CaptureDevice device = captureDevices.get(captureId);
		if (device == null || degrees % 90 != 0)
			return -1;
		device.rotation = ((degrees % 360) + 360) % 360;
		return 0;
	}

	// ---------------------------------------------------------------- rendering

	public synchronized int AddRenderer(int channel, SurfaceView view) {
		Channel c = channels.get(channel);
		if (c == null || view == null)
			return -1;
		c.renderer = view;
		return 0;
	}

	/**
	 * Removes the renderer of a channel; the id of a capture device has no renderer in this
	 * engine, so it fails.
	 */
	public synchronized int RemoveRenderer(int channel) {
		Channel c = channels.get(channel);
		if (c == null || c.renderer == null)
			return -1;
		c.renderer = null;
		c.rendering = false;
		return 0;
	}

	public synchronized int StartRender(int channel) {
		Channel c = channels.get(channel);
		if (c == null || c.renderer == null)
			return -1;
		c.rendering = true;
		return 0;
	}

	public synchronized int StopRender(int channel) {
		Channel c = channels.get(channel);
		if (c == null || !c.rendering)
			return -1;
		c.rendering = false;
		return 0;
	}
}
