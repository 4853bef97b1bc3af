package org.webrtc.videoengine;

import android.view.SurfaceHolder;

/**
 * STAND-IN for the video engine's camera capture class (the engine is not part of this build). It
 * keeps the surface the application gives for the local preview; no camera frames are captured.
 */
public class VideoCaptureAndroid {

	private static SurfaceHolder localPreview;

	public static void setLocalPreview(SurfaceHolder holder) {
		localPreview = holder;
	}

}
